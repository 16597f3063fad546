/*
 * Success flag and message, plus a java.util.ArrayList of CoinShop entries that Gson builds from
 * the coins array.
 */
package com.caltezo.memberzone.data.source.network.response

import com.caltezo.memberzone.data.model.CoinShop
import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class CoinShopResponse(
    @SerializedName("success")
    var success: Boolean,
    @SerializedName("message")
    var message: String,
    @SerializedName("coins")
    var coins: ArrayList<CoinShop>
)

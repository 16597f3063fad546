/*
 * Read-only reply to the user coins request, in which coins is a single integer count.
 */
package com.caltezo.memberzone.data.source.network.response

import com.google.gson.annotations.SerializedName

class UserCoinsResponse(
    @SerializedName("success")
    val success: Boolean,
    @SerializedName("message")
    val message: String,
    @SerializedName("coins")
    val coins: Int
)

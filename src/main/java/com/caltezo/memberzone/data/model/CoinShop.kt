/*
 * Describes one coin package sold in a store: its coin amount, price, store sku and app field,
 * each under its JSON name.
 */
package com.caltezo.memberzone.data.model

import com.google.gson.annotations.SerializedName

/**
 * Being a data class, equality and copy cover all six fields.
 */
data class CoinShop(
    @field:SerializedName(value = "id")
    var id: Int,

    @field:SerializedName(value = "title")
    var title: String,

    @field:SerializedName(value = "coin")
    var coin: Int,

    @field:SerializedName(value = "price")
    var price: Double,

    @field:SerializedName(value = "sku")
    var sku: String,

    @field:SerializedName(value = "app")
    var app: String
)

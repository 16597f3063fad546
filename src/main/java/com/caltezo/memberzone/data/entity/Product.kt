package com.caltezo.memberzone.data.entity

/**
 * Holds a product name with integer coin and price values.
 */
data class Product(
    val product: String,
    val coin: Int,
    val price: Int
)

package com.caltezo.memberzone.data.entity

/**
 * Pairs a title string with an integer total.
 */
data class ViewNumber(
    val title: String,
    val total: Int
)

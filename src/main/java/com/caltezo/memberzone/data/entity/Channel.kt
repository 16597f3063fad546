package com.caltezo.memberzone.data.entity

/**
 * Holds one channel name and its logo string.
 */
data class Channel(
    var channel: String,
    var logo: String
)

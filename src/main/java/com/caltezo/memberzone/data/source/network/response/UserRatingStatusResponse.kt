/*
 * Gson maps a rating-status reply here: a success flag, a message and a boolean rating field.
 */
package com.caltezo.memberzone.data.source.network.response

import com.google.gson.annotations.SerializedName

class UserRatingStatusResponse (
    @SerializedName("success")
    var success: Boolean,
    @SerializedName("message")
    var message: String,
    @SerializedName("rating")
    var rating: Boolean
)

/*
 * Minimal reply holding only a success flag and a message.
 */
package com.caltezo.memberzone.data.source.network.response

import com.google.gson.annotations.SerializedName

class BaseResponse(
    @SerializedName("success")
    var success: Boolean,
    @SerializedName("message")
    var message: String
)

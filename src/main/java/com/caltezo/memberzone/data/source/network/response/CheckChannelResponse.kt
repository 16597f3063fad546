/*
 * Gson fills success from the status key and channelMembers from the integer fmem key.
 */
package com.caltezo.memberzone.data.source.network.response

import com.google.gson.annotations.SerializedName

class CheckChannelResponse(
    @SerializedName("status")
    var success: Boolean,
    @SerializedName("message")
    var message: String,
    @SerializedName("fmem")
    var channelMembers: Int
)

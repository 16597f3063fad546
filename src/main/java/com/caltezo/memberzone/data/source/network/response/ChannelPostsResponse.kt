/*
 * Envelope of a success flag and a message, plus an ArrayList of ChannelPost items that Gson
 * builds from the posts array.
 */
package com.caltezo.memberzone.data.source.network.response

import com.caltezo.memberzone.data.model.ChannelPost
import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class ChannelPostsResponse(
    @SerializedName("success")
    var success: Boolean,
    @SerializedName("message")
    var message: String,
    @SerializedName("posts")
    var posts: ArrayList<ChannelPost>
)

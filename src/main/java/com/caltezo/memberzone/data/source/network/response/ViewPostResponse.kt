/*
 * Gson maps the server's view_posts reply into this holder with a success flag, a message and
 * ViewPost items.
 */
package com.caltezo.memberzone.data.source.network.response

import com.caltezo.memberzone.data.model.ViewPost
import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class ViewPostResponse (
    @SerializedName("success")
    var success: Boolean,
    @SerializedName("message")
    var message: String,
    @SerializedName("view_posts")
    var viewPosts: ArrayList<ViewPost>
)

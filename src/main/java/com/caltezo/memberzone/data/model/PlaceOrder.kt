/*
 * Gathers one order request's token, type and channel, its chosen posts, the post and view counts,
 * the view method and the last post; every field starts null.
 */
package com.caltezo.memberzone.data.model

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class PlaceOrder {
    @SerializedName("user_token")
    var userToken: String? = null

    @SerializedName("order_type")
    var orderType: String? = null

    @SerializedName("channel")
    var channel: String? = null

    /**
     * Posts nest here as an array of full ChannelPost objects.
     */
    @SerializedName(value = "links")
    var links: ArrayList<ChannelPost>? = null

    @SerializedName("post_count")
    var postCount: Int? = null

    @SerializedName("view_method")
    var viewMethod: String? = null

    @SerializedName("view_count")
    var viewCount: Int? = null

    @SerializedName("last_post")
    var lastPost: String? = null
}

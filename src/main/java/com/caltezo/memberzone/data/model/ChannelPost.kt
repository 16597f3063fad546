/*
 * Describes one channel post with its link, optional media, content and a view count kept as text,
 * and is the element type of PlaceOrder's links list.
 */
package com.caltezo.memberzone.data.model

import com.google.gson.annotations.SerializedName

class ChannelPost(
    @field:SerializedName(value = "id")
    var id: Int,

    @field:SerializedName(value = "link")
    var link: String,

    @SerializedName("has_media")
    var hasMedia: Boolean = false,

    @field:SerializedName(value = "media")
    var media: String?,

    @field:SerializedName(value = "content")
    var content: String,

    @field:SerializedName(value = "post_views")
    var postViews: String,

    var selected: Boolean
)

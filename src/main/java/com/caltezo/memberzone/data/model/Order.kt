/*
 * Describes one order with its owner, channel, type, status, coin value, post count and date. Each
 * ordered view or member count is paired with how many remain, while channel_members is kept as a
 * separate count.
 */
package com.caltezo.memberzone.data.model

import com.google.gson.annotations.SerializedName

/**
 * Being a data class, equality, hashCode and copy cover all fourteen fields.
 */
data class Order(
    @SerializedName("id")
    var id: Int,

    @SerializedName("user_id")
    var userId: Int,

    @SerializedName("order_id")
    var orderId: String,

    @SerializedName("view_ordered")
    var viewOrdered: Int,

    @SerializedName("view_remained")
    var viewRemained: Int,

    @SerializedName("member_ordered")
    var memberOrdered: Int,

    @SerializedName("member_remained")
    var memberRemained: Int,

    @SerializedName("channel_members")
    var channelMembers: Int,

    @SerializedName("type")
    var type: String,

    @SerializedName("channel")
    var channel: String,

    @SerializedName("post_count")
    var postCount: Int,

    @SerializedName("coin")
    var coin: Int,

    @SerializedName("date")
    var date: String,

    @SerializedName("status")
    var status: String
)

/*
 * Groups a user token, a channel and two member counts under JSON names; each field is null until
 * assigned.
 */
package com.caltezo.memberzone.data.model

import com.google.gson.annotations.SerializedName

class MemberOrderModel {
    @SerializedName("user_token")
    var userToken: String? = null

    @SerializedName("channel")
    var channel: String? = null

    @SerializedName("channel_members")
    var channelMembers: Int? = null

    @SerializedName("member_count")
    var memberCount: Int? = null
}

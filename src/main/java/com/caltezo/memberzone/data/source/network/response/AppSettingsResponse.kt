/*
 * Mutable settings holder filled by Gson. The member and seen keys feed the two enable flags, and
 * both fees arrive as strings.
 */
package com.caltezo.memberzone.data.source.network.response

import com.google.gson.annotations.SerializedName

class AppSettingsResponse (
    @SerializedName("member")
    var memberEnable: Boolean,
    @SerializedName("seen")
    var seenEnable: Boolean,
    @SerializedName("seen_fee")
    var seenFee: String,
    @SerializedName("member_fee")
    var memberFee: String,
    @SerializedName("cc")
    var cc: Boolean
)

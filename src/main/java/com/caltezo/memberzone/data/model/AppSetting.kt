/*
 * Carries two fee amounts and a cc flag under their JSON names; any field not set stays null.
 */
package com.caltezo.memberzone.data.model

import com.google.gson.annotations.SerializedName

class AppSetting {
    @SerializedName("member_fee")
    var memberFee: Double? = null

    @SerializedName("seen_fee")
    var seenFee: Double? = null

    @SerializedName("cc")
    var cc: Boolean? = null
}

/*
 * Holds a phone number together with device and app fields for an SMS sign-in; each field is
 * nullable.
 */
package com.caltezo.memberzone.data.model

import com.google.gson.annotations.SerializedName

class SmsSignIn {
    @SerializedName("phone")
    var phone: String? = null

    @SerializedName("device")
    var device: String? = null

    @SerializedName("app")
    var app: String? = null
}

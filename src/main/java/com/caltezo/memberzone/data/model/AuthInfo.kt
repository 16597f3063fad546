/*
 * Carries a username and password together with imei, device and app fields as one JSON object;
 * every field is nullable and starts as null.
 */
package com.caltezo.memberzone.data.model

import com.google.gson.annotations.SerializedName

class AuthInfo {

    @SerializedName("username")
    var username: String? = null

    @SerializedName("password")
    var password: String? = null

    @SerializedName("imei")
    var imei: String? = null

    @SerializedName("device")
    var device: String? = null

    @SerializedName("app")
    var app: String? = null

}

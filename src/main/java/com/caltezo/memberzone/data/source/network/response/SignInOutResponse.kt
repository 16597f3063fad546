/*
 * Returned by sign-up, sign-in and SMS verify. Gson maps the nested user object into a User
 * instance.
 */
package com.caltezo.memberzone.data.source.network.response

import com.caltezo.memberzone.data.model.User
import com.google.gson.annotations.SerializedName

class SignInOutResponse(
    @SerializedName("success")
    var success: Boolean,
    @SerializedName("message")
    var message: String,
    @SerializedName("user")
    var user: User
)

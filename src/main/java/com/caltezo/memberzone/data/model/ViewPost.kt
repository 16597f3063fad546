/*
 * Gson binds the JSON keys total and method onto these two mutable properties.
 */
package com.caltezo.memberzone.data.model

import com.google.gson.annotations.SerializedName

class ViewPost(
    @SerializedName("total")
    var total: Int,
    @SerializedName("method")
    var method: String
)

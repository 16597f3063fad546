/*
 * Read-only reply whose bot_ad flag, message, link, title and button text Gson fills from the
 * matching snake_case keys.
 */
package com.caltezo.memberzone.data.source.network.response

import com.google.gson.annotations.SerializedName

class AppBotResponse(
    @SerializedName("bot_ad")
    val botAd: Boolean,
    @SerializedName("message")
    val message: String,
    @SerializedName("bot_link")
    val botLink: String,
    @SerializedName("title")
    val title: String,
    @SerializedName("button_text")
    val buttonText: String
)

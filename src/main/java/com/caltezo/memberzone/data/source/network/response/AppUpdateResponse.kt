/*
 * Result of the update check, with flags for maintenance, forced update and optional update, plus
 * two links and two messages. Gson binds each property to its snake_case key.
 */
package com.caltezo.memberzone.data.source.network.response

import com.google.gson.annotations.SerializedName

class AppUpdateResponse(
    @SerializedName("maintenance_mode")
    var maintenanceMode: Boolean,
    @SerializedName("force_update")
    var forceUpdate: Boolean,
    @SerializedName("optional_update")
    var optionalUpdate: Boolean,
    @SerializedName("direct_link")
    var directLink: String,
    @SerializedName("google_play_link")
    var googlePlayLink: String,
    @SerializedName("update_message")
    var updateMessage: String,
    @SerializedName("maintenance_message")
    var maintenanceMessage: String
)

// Stands in for Fabric: kits are taken and nothing is reported.
package io.fabric.sdk.android

import android.content.Context

object Fabric {
    /**
     * Does nothing here, unlike real Fabric, which starts the given kits.
     */
    @JvmStatic
    fun with(context: Context, vararg kits: Any) {}
}

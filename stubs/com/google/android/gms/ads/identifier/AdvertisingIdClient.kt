// Stand-in for Google Play services' advertising id client. Only what the SDK calls; no id, as without
// Google Play services, until its caller sets the device's [deviceInfo].
package com.google.android.gms.ads.identifier

import android.content.Context
import java.io.IOException

class AdvertisingIdClient private constructor() {
    class Info(val id: String?, val isLimitAdTrackingEnabled: Boolean)

    companion object {
        @JvmStatic
        var deviceInfo: Info? = null

        @JvmStatic
        @Throws(IOException::class)
        fun getAdvertisingIdInfo(context: Context): Info =
            deviceInfo ?: throw IOException("Google Play services is not available")
    }
}

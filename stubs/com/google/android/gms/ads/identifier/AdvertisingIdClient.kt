// Stand-in for Google Play services' advertising id client, which asks Play services on the device.
// Only what the SDK calls. It answers as a device without Play services until its caller sets
// [AdvertisingIdClient.deviceInfo], the id that the device would hold.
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

// Stand-in for Google Play services' app set id client, which asks Play services on the device.
// Only what the SDK calls. It answers as a device without Play services until its caller sets
// [AppSet.deviceInfo], the app set id that the device would hold.
package com.google.android.gms.appset

import android.content.Context
import com.google.android.gms.tasks.Task
import java.io.IOException

class AppSetIdInfo(val id: String)

interface AppSetIdClient {
    val appSetIdInfo: Task<AppSetIdInfo>
}

object AppSet {
    @JvmStatic
    var deviceInfo: AppSetIdInfo? = null

    @JvmStatic
    fun getClient(context: Context): AppSetIdClient = object : AppSetIdClient {
        override val appSetIdInfo: Task<AppSetIdInfo>
            get() = deviceInfo.let { Task(it, if (it == null) IOException("Google Play services is not available") else null) }
    }
}

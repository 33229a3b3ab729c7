// Stand-in for Google Play services' app set id client. Only what the SDK calls; no id, as without
// Play services, until its caller sets the device's [deviceInfo].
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

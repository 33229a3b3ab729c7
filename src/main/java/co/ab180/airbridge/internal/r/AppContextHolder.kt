/*
 * Holds the application context for the whole process. init must run before context is read,
 * because reading the lateinit property earlier throws.
 */
package co.ab180.airbridge.internal.r

import android.app.Application
import android.content.Context
internal class AppContextHolder private constructor() {
    lateinit var context: Context
        private set

    fun init(application: Application) {
        context = application.applicationContext
    }

    companion object {
        val instance = AppContextHolder()
    }
}

package co.ab180.airbridge.internal.r

import android.app.Application
import android.content.Context

/**
 * Keeps the application context for the classes that are built without one.
 */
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

package co.ab180.airbridge.internal.network.model

import android.util.Log

internal enum class LogLevel(private val priority: Int) {
    VERBOSE(Log.VERBOSE),
    DEBUG(Log.DEBUG),
    INFO(Log.INFO),
    WARN(Log.WARN),
    ERROR(Log.ERROR),
    ASSERT(Log.ASSERT);

    fun value() = name.lowercase()

    companion object {
        /** The level of an `android.util.Log` priority; an unknown one counts as [ERROR]. */
        fun from(priority: Int) = values().firstOrNull { it.priority == priority } ?: ERROR
    }
}

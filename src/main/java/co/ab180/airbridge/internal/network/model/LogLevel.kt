/*
 * Maps an android.util.Log priority to an endpoint suffix: ASSERT gives "assert", and any other
 * priority gives "error".
 */
package co.ab180.airbridge.internal.network.model

import android.util.Log

internal enum class LogLevel {
    ERROR,
    ASSERT;

    fun value() = name.lowercase()

    companion object {
        fun from(priority: Int) = if (priority == Log.ASSERT) ASSERT else ERROR
    }
}

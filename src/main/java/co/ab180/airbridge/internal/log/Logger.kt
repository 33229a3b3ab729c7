package co.ab180.airbridge.internal.log

import android.util.Log

/** Writes to logcat at or above the log level, and hands every message to the log writer. */
internal object Logger {
    private const val TAG = "Airbridge"

    private var logLevel = Log.INFO
    private var logWriter: LogWriter? = null

    fun setLogLevel(level: Int) {
        logLevel = level
    }

    fun setLogWriter(writer: LogWriter) {
        logWriter = writer
    }

    fun log(message: String) = write(Log.INFO, message, null)

    fun error(t: Throwable?, message: String) = write(Log.ERROR, message, t)

    private fun write(priority: Int, message: String, t: Throwable?) {
        if (priority >= logLevel) {
            Log.println(priority, TAG, if (t == null) message else message + '\n' + Log.getStackTraceString(t))
        }
        logWriter?.log(priority, TAG, message, t)
    }
}

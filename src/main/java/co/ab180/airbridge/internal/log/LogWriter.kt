package co.ab180.airbridge.internal.log

/** Receives every message that [Logger] is given, whatever the log level. */
internal abstract class LogWriter {
    abstract fun log(priority: Int, tag: String?, message: String?, t: Throwable?)
}

package co.ab180.airbridge.internal.network.model

internal class ErrorInfo(val type: String, val message: String?, val className: String?)

internal class SdkInfo(val version: String?, val platform: String, val appPackageName: String)

/** One error report, as stored in the `log` table and sent in a batch. */
internal class LogEntry(
    private val uuid: String,
    val sdkVersion: String,
    val platform: String,
    val errorInfo: ErrorInfo,
    val sdkInfo: SdkInfo,
    val data: Map<String, Any?>,
    val time: Long
) {
    fun uuid() = uuid
}

package co.ab180.airbridge

import android.util.Log

/**
 * The settings that [Airbridge.init] takes.
 *
 * @param logLevel the lowest `android.util.Log` priority written to logcat
 * @param serverUrl the address that the SDK sends its requests to
 */
class AirbridgeConfig @JvmOverloads constructor(
    val name: String,
    val token: String,
    val logLevel: Int = Log.INFO,
    val isAutoStartTrackingEnabled: Boolean = true,
    val isLocationCollectionEnabled: Boolean = false,
    val customDomains: List<String> = emptyList(),
    val platform: String = "android",
    val serverUrl: String = "http://localhost:8080"
)

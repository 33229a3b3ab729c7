/*
 * Describes the host app for request bodies and persists the attribution token that the server
 * issues. The implementation reads the package name and version from the Context and keeps the
 * token in the airbridge_device preferences. SharedPrefsStorage also uses that file, for the UUID
 * under a different key.
 */
package co.ab180.airbridge.internal.device

import android.content.Context

/** Facts about the host app, and the attribution token that the server handed out. */
internal interface DeviceInfo {
    var attributionToken: String?
    fun getPackageName(): String
    fun getVersion(): String?
    fun getPlatformType(): String
}

internal class ScrapperStoreImpl(private val context: Context) : DeviceInfo {
    private val prefs = context.getSharedPreferences("airbridge_device", Context.MODE_PRIVATE)

    /**
     * The token is read from preferences on every access, and setting null removes the key,
     * because putString with a null value removes the entry.
     */
    override var attributionToken: String?
        get() = prefs.getString("attribution_token", null)
        set(value) = prefs.edit().putString("attribution_token", value).apply()

    override fun getPackageName(): String = context.packageName

    /**
     * Null when the package lookup throws or when versionName is unset.
     */
    override fun getVersion(): String? =
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull()

    override fun getPlatformType(): String = "android"
}

package co.ab180.airbridge.internal.device

import android.content.Context
import android.content.pm.PackageManager

/**
 * Facts about the host app, and the attribution token that the server handed out.
 */
internal interface DeviceInfo {
    var attributionToken: String?

    fun getPackageName(): String

    fun getVersion(): String?

    fun getPlatformType(): String
}

internal class ScrapperStoreImpl(private val context: Context) : DeviceInfo {
    private val prefs = context.getSharedPreferences("airbridge_device", Context.MODE_PRIVATE)

    override var attributionToken: String?
        get() = prefs.getString(ATTRIBUTION_TOKEN_KEY, null)
        set(value) = prefs.edit().putString(ATTRIBUTION_TOKEN_KEY, value).apply()

    override fun getPackageName(): String = context.packageName

    override fun getVersion(): String? = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }

    override fun getPlatformType(): String = "android"

    private companion object {
        const val ATTRIBUTION_TOKEN_KEY = "attribution_token"
    }
}

/*
 * Supplies the OS version, model, manufacturer, locale and timezone for the device block that
 * EventFactory builds. The implementation reads each value again on every access, from Build, the
 * app's resources and the default TimeZone.
 */
package co.ab180.airbridge.internal

import android.os.Build
import co.ab180.airbridge.internal.r.AppContextHolder
import java.util.TimeZone

/** OS and hardware facts for the device block of a request. */
internal interface DeviceInfoSource {
    val osVersion: String
    val model: String
    val manufacturer: String
    val locale: String
    val timezone: String
}

internal class DeviceInfoSourceImpl : DeviceInfoSource {
    override val osVersion: String get() = Build.VERSION.RELEASE
    override val model: String get() = Build.MODEL
    override val manufacturer: String get() = Build.MANUFACTURER
    /**
     * Takes the first locale of the app's current configuration as a BCP 47 tag, e.g. "en-US", and
     * needs AppContextHolder to be initialized first.
     */
    override val locale: String
        get() = AppContextHolder.instance.context.resources.configuration.locales[0].toLanguageTag()
    override val timezone: String get() = TimeZone.getDefault().id
}

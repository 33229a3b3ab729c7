/*
 * Assembles the maps that are serialized into event requests. createDeviceData combines the app
 * facts from DeviceInfo, the system facts from the Koin-provided DeviceInfoSource, the ids the
 * caller passes in and, optionally, a last known location. createEventBody wraps an Event with a
 * fresh UUID, the current time, that device map and the user's aliases. Insertion-ordered maps
 * keep the keys in the order written.
 */
package co.ab180.airbridge.internal.network

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.LocationManager
import co.ab180.airbridge.event.Event
import co.ab180.airbridge.internal.DeviceInfoSource
import co.ab180.airbridge.internal.device.DeviceInfo
import co.ab180.airbridge.internal.r.AppContextHolder
import org.koin.java.KoinJavaComponent
import java.util.UUID

/** Builds the bodies that the server gets; null values are left out when a body is written. */
internal object EventFactory {
    /**
     * Resolved from Koin lazily, at the first createDeviceData call rather than when the object
     * loads.
     */
    private val deviceInfoSource: DeviceInfoSource by KoinJavaComponent.inject(DeviceInfoSource::class.java)

    /** The device block; the last known location only when collection is on and permitted. */
    fun createDeviceData(
        deviceInfo: DeviceInfo,
        advertisingId: String?,
        appSetId: String?,
        advertisingIdResultId: String?,
        advertisingIdMeasurementEnabled: Boolean?,
        fallbackId: String?,
        appSetIdMeasurementEnabled: Boolean?,
        isLocationCollectionEnabled: Boolean
    ): Map<String, Any?> = linkedMapOf(
        "packageName" to deviceInfo.getPackageName(),
        "appVersion" to deviceInfo.getVersion(),
        "platform" to deviceInfo.getPlatformType(),
        "osVersion" to deviceInfoSource.osVersion,
        "model" to deviceInfoSource.model,
        "manufacturer" to deviceInfoSource.manufacturer,
        "locale" to deviceInfoSource.locale,
        "timezone" to deviceInfoSource.timezone,
        "advertisingId" to advertisingId,
        "appSetId" to appSetId,
        "advertisingIdResultId" to advertisingIdResultId,
        "advertisingIdMeasurementEnabled" to advertisingIdMeasurementEnabled,
        "fallbackId" to fallbackId,
        "appSetIdMeasurementEnabled" to appSetIdMeasurementEnabled,
        "location" to if (isLocationCollectionEnabled) lastKnownLocation() else null
    )

    /**
     * Each call yields a new random eventUUID and the current time in epoch milliseconds, so two
     * bodies built from the same Event differ; the aliases nest under user.alias, e.g. {"user":
     * {"alias": {"id": "a"}}}.
     */
    fun createEventBody(event: Event, deviceData: Map<String, Any?>, alias: Map<String, String>): Map<String, Any?> =
        linkedMapOf(
            "eventUUID" to UUID.randomUUID().toString(),
            "eventTimestamp" to System.currentTimeMillis(),
            "eventData" to linkedMapOf(
                "category" to event.category,
                "action" to event.action,
                "label" to event.label,
                "value" to event.value,
                "attributes" to event.attributes,
                "customAttributes" to event.customAttributes
            ),
            "device" to deviceData,
            "user" to mapOf("alias" to alias)
        )

    private fun lastKnownLocation(): Map<String, Double>? {
        val context = AppContextHolder.instance.context
        // Proceeds when either fine or coarse location is granted; with neither permission, no
        // location is sent even when collection is on.
        if (listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION).none { context.checkSelfPermission(it) == PERMISSION_GRANTED }) {
            return null
        }
        // getSystemService may return null, and in that case no location is sent.
        val manager = context.getSystemService(LocationManager::class.java) ?: return null
        // Uses the first enabled provider that has a cached fix and requests no fresh one, so with
        // no cached fix the result is null; a fix gives e.g. {"latitude": 37.5, "longitude":
        // 127.0}.
        return manager.getProviders(true).firstNotNullOfOrNull { manager.getLastKnownLocation(it) }
            ?.let { mapOf("latitude" to it.latitude, "longitude" to it.longitude) }
    }
}

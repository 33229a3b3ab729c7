package co.ab180.airbridge.internal.network

import android.Manifest
import android.content.pm.PackageManager
import android.location.LocationManager
import co.ab180.airbridge.event.Event
import co.ab180.airbridge.internal.DeviceInfoSource
import co.ab180.airbridge.internal.device.DeviceInfo
import co.ab180.airbridge.internal.r.AppContextHolder
import org.koin.java.KoinJavaComponent
import java.util.UUID

/**
 * Builds the bodies that the server gets. Null values are left out when a body is written.
 */
internal object EventFactory {
    private val deviceInfoSource: DeviceInfoSource by KoinJavaComponent.inject(DeviceInfoSource::class.java)

    /**
     * The device block: the app, the OS and hardware, the given ids and, only when location
     * collection is on and a location permission is granted, the last known location.
     */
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
        val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        if (!granted) {
            return null
        }
        val manager = context.getSystemService(LocationManager::class.java) ?: return null
        val location = manager.getProviders(true).firstNotNullOfOrNull { manager.getLastKnownLocation(it) }
            ?: return null
        return mapOf("latitude" to location.latitude, "longitude" to location.longitude)
    }
}

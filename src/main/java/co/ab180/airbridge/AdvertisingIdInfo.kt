/*
 * Holds an advertising id together with the device's limit-ad-tracking flag.
 */
package co.ab180.airbridge

data class AdvertisingIdInfo(val advertisingId: String, val isLimitAdTrackingEnabled: Boolean)

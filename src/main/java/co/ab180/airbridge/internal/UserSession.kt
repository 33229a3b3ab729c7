/*
 * Turns app starts, tracked events and push tokens into background server requests. start chooses
 * install or open from a flag in the airbridge_session preferences and passes the resulting event
 * to track. track builds a body from the event, freshly gathered device data and the current
 * aliases. Each request is launched on the IO dispatcher and nothing waits for it. Dependencies
 * are resolved lazily from Koin, so they must be registered before first use.
 */
package co.ab180.airbridge.internal

import android.content.Context
import co.ab180.airbridge.AirbridgeConfig
import co.ab180.airbridge.event.Event
import co.ab180.airbridge.event.StandardEventCategory
import co.ab180.airbridge.internal.device.AdvertisingIdProvider
import co.ab180.airbridge.internal.device.DeviceInfo
import co.ab180.airbridge.internal.network.EventFactory
import co.ab180.airbridge.internal.network.NetworkConfig
import co.ab180.airbridge.internal.storage.alias.AliasManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.koin.java.KoinJavaComponent

internal interface UserSession {
    /** Sends the app-open event, or the install event on the very first start. */
    fun start()
    fun track(event: Event)
    fun setPushToken(pushToken: String)
    fun expire()
}

internal class UserSessionImpl : UserSession {
    private val context: Context by KoinJavaComponent.inject(Context::class.java)
    private val airbridgeConfig: AirbridgeConfig by KoinJavaComponent.inject(AirbridgeConfig::class.java)
    private val networkConfig: NetworkConfig by KoinJavaComponent.inject(NetworkConfig::class.java)
    private val deviceInfo: DeviceInfo by KoinJavaComponent.inject(DeviceInfo::class.java)
    private val advertisingIdProvider: AdvertisingIdProvider by KoinJavaComponent.inject(AdvertisingIdProvider::class.java)
    private val aliasManager: AliasManager by KoinJavaComponent.inject(AliasManager::class.java)

    override fun start() {
        val prefs = context.getSharedPreferences("airbridge_session", Context.MODE_PRIVATE)
        // The flag is set before the event is sent, whether or not that request succeeds, so only
        // the first start on this install reports INSTALL; every later start reports OPEN,
        // including one that follows a failed first request.
        val firstStart = !prefs.getBoolean("started", false)
        prefs.edit().putBoolean("started", true).apply()
        track(Event(if (firstStart) StandardEventCategory.INSTALL else StandardEventCategory.OPEN))
    }

    /**
     * Device data and aliases are read inside the coroutine, so they reflect the moment the
     * request runs rather than the moment track was called.
     */
    override fun track(event: Event) = send {
        networkConfig.sendEvent(EventFactory.createEventBody(event, deviceData(), aliasManager.getAll()))
    }

    override fun setPushToken(pushToken: String) = send { networkConfig.sendPushToken(pushToken) }

    /**
     * Clears only the aliases; the UUID lives in a separate preferences file and is kept.
     */
    override fun expire() = aliasManager.clear()

    /** Failures are already logged by [NetworkConfig]. */
    private fun send(request: suspend () -> Unit) {
        // runCatching keeps a request's exception from escaping the GlobalScope coroutine, where
        // it would otherwise go uncaught.
        GlobalScope.launch(Dispatchers.IO) { runCatching { request() } }
    }

    /**
     * The advertisingId slot takes Google's id, or Huawei's when Google gives none. The appSetId
     * and fallbackId slots both carry the app set id. Each measurement flag is null when its id is
     * missing. Example: Google fails and Huawei returns "h1", which gives advertisingId "h1",
     * advertisingIdResultId null and advertisingIdMeasurementEnabled null.
     */
    private suspend fun deviceData(): Map<String, Any?> = with(advertisingIdProvider) {
        val advertisingIdResult = getAdvertisingIdResult()
        val fallbackIdResult = getFallbackIdResult()
        EventFactory.createDeviceData(
            deviceInfo,
            advertisingIdResult?.getId() ?: getHuaweiAdvertisingId()?.id(),
            fallbackIdResult?.getId(),
            advertisingIdResult?.getId(),
            advertisingIdResult?.isEnabled(),
            fallbackIdResult?.getId(),
            fallbackIdResult?.isEnabled(),
            airbridgeConfig.isLocationCollectionEnabled
        )
    }
}

/*
 * Fetches the install's attribution from the server once per instance and caches the pending
 * result. The first start call launches a background request built from the Google install
 * referrer, the advertising id and the stored UUID. Later calls, and getAttribution, reuse that
 * same Deferred. A token in the response is saved to DeviceInfo as a side effect.
 */
package co.ab180.airbridge.internal

import co.ab180.airbridge.internal.device.AdvertisingIdProvider
import co.ab180.airbridge.internal.device.DeviceInfo
import co.ab180.airbridge.internal.device.ReferrerProvider
import co.ab180.airbridge.internal.network.NetworkConfig
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.koin.java.KoinJavaComponent

/** Asks the server once for the attribution of the install, and keeps its token in [DeviceInfo]. */
internal class AttributionProvider {
    private val networkConfig: NetworkConfig by KoinJavaComponent.inject(NetworkConfig::class.java)
    private val referrerProvider: ReferrerProvider by KoinJavaComponent.inject(ReferrerProvider::class.java)
    private val advertisingIdProvider: AdvertisingIdProvider by KoinJavaComponent.inject(AdvertisingIdProvider::class.java)
    private val deviceInfo: DeviceInfo by KoinJavaComponent.inject(DeviceInfo::class.java)

    /**
     * The cached request is never replaced once set, so a request that failed stays failed and
     * every caller that awaits it gets the same exception.
     */
    private var attribution: Deferred<Map<String, String>>? = null

    @Synchronized
    fun start(): Deferred<Map<String, String>> = attribution ?: GlobalScope.async(Dispatchers.IO) {
        val response = networkConfig.getAttribution(
            referrerProvider.getGoogleReferrer()?.installReferrer(),
            advertisingIdProvider.getAdvertisingId(),
            advertisingIdProvider.getUuid()
        )
        // Only a non-null token overwrites the stored one; a reply without a token leaves the
        // previous value in place.
        response.attributionToken?.let { deviceInfo.attributionToken = it }
        response.attribution.orEmpty()
    }.also { attribution = it }

    /** Waits for the attribution, asking for it first if [start] has not run. */
    suspend fun getAttribution(): Map<String, String> = start().await()
}

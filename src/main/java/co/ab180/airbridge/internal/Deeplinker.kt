/*
 * Turns app-opening intents into deeplink URIs and sorts URLs into tracking, deeplink or
 * custom-domain links. Its collaborators are pulled lazily from Koin, so they must be registered
 * before any method that reads them runs. parse marks an intent as processed, returns unknown
 * links unchanged, and sends known ones through transformTrackingLinkToDeeplink, which asks the
 * server for the target using the advertising id and attribution token. parseAsync wraps parse for
 * callback users.
 */
package co.ab180.airbridge.internal

import android.content.Context
import android.content.Intent
import android.net.Uri
import co.ab180.airbridge.AirbridgeCallback
import co.ab180.airbridge.AirbridgeConfig
import co.ab180.airbridge.R
import co.ab180.airbridge.internal.device.AdvertisingIdProvider
import co.ab180.airbridge.internal.device.DeviceInfo
import co.ab180.airbridge.internal.network.NetworkConfig
import co.ab180.airbridge.internal.network.request.DeferredDeeplinkRequest
import co.ab180.airbridge.internal.util.isDeeplinkProcessed
import co.ab180.airbridge.internal.util.markDeeplinkProcessed
import org.koin.java.KoinJavaComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class Deeplinker {
    private val context: Context by KoinJavaComponent.inject(Context::class.java)
    private val airbridgeConfig: AirbridgeConfig by KoinJavaComponent.inject(AirbridgeConfig::class.java)
    private val networkConfig: NetworkConfig by KoinJavaComponent.inject(NetworkConfig::class.java)
    private val deviceInfo: DeviceInfo by KoinJavaComponent.inject(DeviceInfo::class.java)
    private val advertisingIdProvider: AdvertisingIdProvider by KoinJavaComponent.inject(AdvertisingIdProvider::class.java)

    /**
     * This runs on Main, so callbacks arrive on the UI thread. onSuccess is skipped when parse
     * yields null, but onComplete still follows. Any throw, including the no-path exception from
     * parse, goes to onFailure instead of onComplete.
     */
    fun parseAsync(intent: Intent, callback: AirbridgeCallback<Uri>): Job = GlobalScope.launch(Dispatchers.Main) {
        try {
            val url = parse(intent)
            if (url != null) {
                callback.onSuccess(url)
            }
            callback.onComplete()
        } catch (t: Throwable) {
            callback.onFailure(t)
        }
    }

    suspend fun parse(intent: Intent): Uri? = withContext(Dispatchers.IO) {
        if (intent.dataString.isNullOrEmpty()) {
            return@withContext null
        }
        val uri = intent.dataString!!
        // an intent whose deeplink was already handled is not parsed again
        if (intent.isDeeplinkProcessed()) {
            return@withContext null
        }
        // The intent is marked before the network call, so a failed transform is not retried if
        // the same intent is parsed again.
        intent.markDeeplinkProcessed()

        // A link that is neither an airbridge.io URL nor a deeplink or custom-domain URL comes
        // back parsed as-is, with no network call.
        if (!isKnownLink(uri)) {
            return@withContext Uri.parse(uri)
        }

        val targetUri = transformTrackingLinkToDeeplink(uri)

        // transformTrackingLinkToDeeplink turns every error into null, so a network failure also
        // ends up as this exception.
        if (targetUri.isNullOrEmpty()) {
            throw Exception("'$uri' link seems not having any path")
        } else {
            Uri.parse(targetUri)
        }
    }

    /**
     * Any failure yields null, so callers cannot tell "no deferred link" apart from an error.
     */
    suspend fun getDeferredDeeplink(request: DeferredDeeplinkRequest): String? = withContext(Dispatchers.IO) {
        try {
            networkConfig.getDeferredDeeplink(request).deeplink
        } catch (t: Throwable) {
            null
        }
    }

    internal suspend fun transformTrackingLinkToDeeplink(uri: String): String? {
        return try {
            val ad = advertisingIdProvider.getAdvertisingId()
            val attributionToken = deviceInfo.attributionToken

            networkConfig.transformTrackingLink(
                uri,
                ad,
                attributionToken
            ).deeplink
        } catch (t: Throwable) {
            null
        }
    }

    /**
     * This runs fire-and-forget on IO. The returned Job is the only handle, and errors are
     * dropped.
     */
    fun increaseTrackingLinkClickEvent(uri: String) = GlobalScope.launch(Dispatchers.IO) {
        try {
            val ad = advertisingIdProvider.getAdvertisingId()
            val attributionToken = deviceInfo.attributionToken

            networkConfig.sendTrackingLinkClick(uri, ad, attributionToken)
        } catch (t: Throwable) {
            // NOP
        }
    }

    fun isAirbridgeUrl(url: String?): Boolean {
        if (url.isNullOrEmpty()) {
            return false
        }
        val uri = Uri.parse(url)

        val scheme = uri.scheme
        if (scheme.isNullOrEmpty()) {
            return false
        }
        val host = uri.host
        if (host.isNullOrEmpty()) {
            return false
        }

        // check if domain is airbridge domain
        return host.contains(AIRBRIDGE_HOST)
    }

    fun isDeeplinkUrl(url: String?): Boolean {
        if (url.isNullOrEmpty()) {
            return false
        }
        val uri = Uri.parse(url)

        val scheme = uri.scheme
        if (scheme.isNullOrEmpty()) {
            return false
        }
        val host = uri.host
        if (host.isNullOrEmpty()) {
            return false
        }

        // check if scheme is 'http' or 'https'
        if (!scheme.startsWith(HTTP_SCHEME) && !scheme.startsWith(HTTPS_SCHEME)) {
            return false
        }

        // check if host is 'deeplink.page'
        if (host.contains(DEEPLINK_HOST)) {
            return true
        }

        // check if host is one of customDomain
        for (customDomain in allCustomDomains) {
            // A custom domain may be a full URL, whose parsed host is compared, or a bare host,
            // compared directly. Uri.parse of a bare host like "go.example.com" has a null host,
            // so only the second comparison can match it.
            val customHost = Uri.parse(customDomain).host
            if (customHost == uri.host || uri.host == customDomain) {
                return true
            }
        }

        return false
    }

    private fun isKnownLink(url: String?): Boolean {
        if (url.isNullOrEmpty()) {
            return false
        } else if (isAirbridgeUrl(url)) {
            return true
        } else if (isDeeplinkUrl(url)) {
            return true
        }
        return false
    }

    fun hasAirbridgeQueryParameter(url: String?): Boolean {
        if (url.isNullOrEmpty()) {
            // Airbridge and deeplink URLs count at once, without looking at their query.
            return false
        } else if (isAirbridgeUrl(url) || isDeeplinkUrl(url)) {
            return true
        }
        val uri = Uri.parse(url)

        val names = uri.queryParameterNames

        val hasAirbridge = names.contains("airbridge")
        val hasAirbridgeReferrer = names.contains("airbridge_referrer")

        return hasAirbridge || hasAirbridgeReferrer
    }


    /**
     * This is rebuilt on every read. The linked set drops duplicates and keeps config domains
     * ahead of the resource-array ones.
     */
    private val allCustomDomains: List<String>
        get() {
            val allDomains = linkedSetOf<String>()
            allDomains.addAll(airbridgeConfig.customDomains)
            allDomains.addAll(context.resources.getStringArray(R.array.co_ab180_airbridge_custom_domains))
            return allDomains.toList()
        }

    companion object {
        private const val HTTP_SCHEME = "http"
        private const val HTTPS_SCHEME = "https"
        private const val AIRBRIDGE_HOST = "airbridge.io"
        private const val DEEPLINK_HOST = "deeplink.page"
    }
}

package co.ab180.airbridge.internal

import co.ab180.airbridge.AirbridgeCallback
import co.ab180.airbridge.internal.network.NetworkConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.java.KoinJavaComponent

/**
 * Sends the clicks and impressions of the app's tracked content.
 */
internal class ImpressionTracker {
    private val networkConfig: NetworkConfig by KoinJavaComponent.inject(NetworkConfig::class.java)

    /**
     * The callback runs on the main thread: `onSuccess(true)` then `onComplete` when the server
     * took the click, `onFailure` when it did not.
     */
    fun click(name: String, group: String?, displayName: String?, callback: AirbridgeCallback<Boolean>?) {
        GlobalScope.launch(Dispatchers.Main) {
            try {
                withContext(Dispatchers.IO) { networkConfig.sendClick(name, group, displayName) }
            } catch (t: Throwable) {
                callback?.onFailure(t)
                return@launch
            }
            callback?.onSuccess(true)
            callback?.onComplete()
        }
    }

    fun impression(name: String) {
        GlobalScope.launch(Dispatchers.IO) {
            runCatching { networkConfig.sendImpression(name) }
        }
    }
}

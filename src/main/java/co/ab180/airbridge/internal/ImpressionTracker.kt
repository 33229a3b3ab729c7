/*
 * Sends click and impression reports for a tracking name to the server in the background. A click
 * reports its outcome to an optional callback, while an impression reports nothing back.
 */
package co.ab180.airbridge.internal

import co.ab180.airbridge.AirbridgeCallback
import co.ab180.airbridge.internal.network.NetworkConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.java.KoinJavaComponent

internal class ImpressionTracker {
    private val networkConfig: NetworkConfig by KoinJavaComponent.inject(NetworkConfig::class.java)

    /** On the main thread: `onSuccess(true)` and `onComplete` once sent, else `onFailure`. */
    fun click(name: String, group: String?, displayName: String?, callback: AirbridgeCallback<Boolean>?) {
        // The coroutine runs on the main thread so the callback methods are invoked there, and
        // only the network call moves to IO.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                withContext(Dispatchers.IO) { networkConfig.sendClick(name, group, displayName) }
            } catch (t: Throwable) {
                callback?.onFailure(t)
                // Returning here skips onSuccess and onComplete, so on failure the callback
                // receives onFailure alone.
                return@launch
            }
            callback?.onSuccess(true)
            callback?.onComplete()
        }
    }

    fun impression(name: String) {
        GlobalScope.launch(Dispatchers.IO) {
            // Any failure is discarded here, and nothing reaches the caller.
            runCatching { networkConfig.sendImpression(name) }
        }
    }
}

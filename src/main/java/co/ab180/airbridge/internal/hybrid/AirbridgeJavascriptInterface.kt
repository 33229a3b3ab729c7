package co.ab180.airbridge.internal.hybrid

import android.webkit.JavascriptInterface
import co.ab180.airbridge.event.Event
import co.ab180.airbridge.internal.UserSession
import co.ab180.airbridge.internal.storage.alias.AliasManager
import com.google.gson.Gson

/**
 * The calls that a web page makes through the web view. Events from the page carry [name] as the
 * `source` attribute.
 */
internal class AirbridgeJavascriptInterface(
    private val name: String,
    private val aliasManager: AliasManager,
    private val userSession: UserSession
) {
    /** @param eventJson an [Event] as JSON */
    @JavascriptInterface
    fun trackEvent(eventJson: String) {
        val event = Gson().fromJson(eventJson, Event::class.java)
        userSession.track(
            Event(
                event.action.orEmpty(),
                event.category,
                event.label,
                event.value,
                event.attributes.orEmpty() + ("source" to name),
                event.customAttributes
            )
        )
    }

    @JavascriptInterface
    fun setAlias(key: String, value: String) = aliasManager.set(key, value)

    @JavascriptInterface
    fun removeAlias(key: String) = aliasManager.remove(key)
}

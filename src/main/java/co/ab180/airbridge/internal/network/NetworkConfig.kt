/*
 * Maps each server endpoint to a suspend call. Every call goes through post, which serializes the
 * body with Gson and prefixes the path with /apps/ and the name. post then adds a bearer token
 * header, sends the request through NetworkService on the IO dispatcher and parses the reply into
 * the requested type. Endpoints whose reply is not needed use send, which parses the reply into a
 * JsonObject and discards it.
 */
package co.ab180.airbridge.internal.network

import co.ab180.airbridge.internal.log.Logger
import co.ab180.airbridge.internal.network.body.ReportBatch
import co.ab180.airbridge.internal.network.model.LogLevel
import co.ab180.airbridge.internal.network.request.DeferredDeeplinkRequest
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Gson fills deeplink by field name, so a reply without it leaves the field null.
 */
internal class DeeplinkResponse(val deeplink: String?)

/**
 * Either field is null when the reply omits it, which is why AttributionProvider treats both as
 * optional.
 */
internal class AttributionResponse(val attribution: Map<String, String>?, val attributionToken: String?)

/** The server's endpoints. A failed request is logged as an error, for the Reporter, and thrown. */
internal class NetworkConfig(
    private val name: String,
    private val token: String,
    private val service: NetworkService
) {
    private val gson = Gson()

    suspend fun sendEvent(body: Map<String, Any?>) = send("events", body)

    /**
     * The level picks the path, e.g. LogLevel.ASSERT posts to logs/assert.
     */
    suspend fun sendLogs(level: LogLevel, batch: ReportBatch) = send("logs/${level.value()}", batch)

    suspend fun transformTrackingLink(uri: String, ad: String?, attributionToken: String?): DeeplinkResponse =
        post("links/transform", trackingLinkBody(uri, ad, attributionToken), DeeplinkResponse::class.java)

    suspend fun sendTrackingLinkClick(uri: String, ad: String?, attributionToken: String?) =
        send("links/click", trackingLinkBody(uri, ad, attributionToken))

    suspend fun getDeferredDeeplink(request: DeferredDeeplinkRequest): DeeplinkResponse =
        post("deeplinks/deferred", request, DeeplinkResponse::class.java)

    suspend fun getAttribution(installReferrer: String?, ad: String?, uuid: String): AttributionResponse =
        post(
            "attribution",
            mapOf("installReferrer" to installReferrer, "advertisingId" to ad, "uuid" to uuid),
            AttributionResponse::class.java
        )

    suspend fun sendClick(trackingName: String, group: String?, displayName: String?) =
        send("click", mapOf("trackingName" to trackingName, "group" to group, "displayName" to displayName))

    suspend fun sendImpression(trackingName: String) = send("impression", mapOf("trackingName" to trackingName))

    suspend fun sendPushToken(pushToken: String) = send("push-token", mapOf("pushToken" to pushToken))

    private fun trackingLinkBody(uri: String, ad: String?, attributionToken: String?) =
        mapOf("trackingLink" to uri, "advertisingId" to ad, "attributionToken" to attributionToken)

    private suspend fun send(path: String, body: Any) {
        // The parsed reply is discarded; callers only learn whether the request succeeded or
        // threw.
        post(path, body, JsonObject::class.java)
    }

    private suspend fun <T> post(path: String, body: Any, type: Class<T>): T = withContext(Dispatchers.IO) {
        try {
            // For example, name "example" and path "events" give /apps/example/events, which
            // NetworkService appends to the configured server URL.
            gson.fromJson(service.post("/apps/$name/$path", gson.toJson(body), mapOf("Authorization" to "Bearer $token")), type)
        } catch (t: Throwable) {
            // The error is logged and then rethrown, so callers still see the failure; the
            // logger's writer receives it whatever the log level.
            Logger.error(t, "Request to $path failed")
            throw t
        }
    }
}

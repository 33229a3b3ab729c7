/*
 * Performs one blocking JSON POST over HttpURLConnection. The full URL is the configured serverUrl
 * with the path appended. Caller headers are set after the content type, so a header with the same
 * name replaces it. The response body is returned as text only for a 2xx code.
 */
package co.ab180.airbridge.internal.network

import co.ab180.airbridge.AirbridgeConfig
import org.koin.java.KoinJavaComponent
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

internal interface NetworkService {
    /** Posts JSON to the server address plus [path]; returns the response, or throws if it isn't 2xx. */
    fun post(path: String, body: String, headers: Map<String, String>): String
}

internal class NetworkServiceImpl : NetworkService {
    private val airbridgeConfig: AirbridgeConfig by KoinJavaComponent.inject(AirbridgeConfig::class.java)

    override fun post(path: String, body: String, headers: Map<String, String>): String {
        val connection = URL(airbridgeConfig.serverUrl + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            headers.forEach(connection::setRequestProperty)
            connection.outputStream.use { it.write(body.toByteArray()) }
            // A non-2xx answer throws, e.g. a 404 gives IOException("/apps/x/events answered
            // 404"), and the error body is not read.
            if (connection.responseCode !in 200..299) {
                throw IOException("$path answered ${connection.responseCode}")
            }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // Runs after success and after any exception, releasing the connection.
            connection.disconnect()
        }
    }
}

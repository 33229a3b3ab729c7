package co.ab180.airbridge

import android.os.Looper
import co.ab180.airbridge.stub.ServerStub
import com.google.gson.JsonObject
import org.robolectric.Shadows.shadowOf

/** One stand-in server for each test JVM. */
val server = ServerStub()

/** Runs the main looper until [condition] holds, for at most five seconds. */
fun awaitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** The first request whose path ends with [path] and that [matches]. */
fun received(path: String, matches: (JsonObject) -> Boolean = { true }): ServerStub.Request {
    awaitUntil { server.requests.any { it.path.endsWith(path) && matches(it.body) } }
    return server.requests.first { it.path.endsWith(path) && matches(it.body) }
}

fun JsonObject.eventData(key: String): String? = getAsJsonObject("eventData")?.get(key)?.asString

/** Records the calls a callback got, and whether all ran on the main thread. */
class RecordingCallback<T> : AirbridgeCallback<T> {
    val calls = mutableListOf<String>()
    var result: T? = null
    var onMainThread = true

    override fun onSuccess(result: T) = record("success").also { this.result = result }

    override fun onFailure(throwable: Throwable) = record("failure")

    override fun onComplete() = record("complete")

    private fun record(call: String) {
        onMainThread = onMainThread && Looper.myLooper() == Looper.getMainLooper()
        calls += call
    }

    fun await() = awaitUntil { "complete" in calls || "failure" in calls }
}

/** Makes [call] with a new [RecordingCallback] and waits until it completes or fails. */
fun <T> callback(call: (AirbridgeCallback<T>) -> Unit) = RecordingCallback<T>().also { call(it); it.await() }

package co.ab180.airbridge

import android.os.Looper
import co.ab180.airbridge.stub.ServerStub
import com.google.gson.JsonObject
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** One stand-in server for each test JVM. */
val server = ServerStub()

/** Inits the SDK before each test; only the first init of the JVM counts. */
abstract class SdkTest {
    open val config: AirbridgeConfig
        get() = AirbridgeConfig("shop", "secret", serverUrl = server.url)

    @Before
    fun initSdk() = Airbridge.init(RuntimeEnvironment.getApplication(), config)
}

/** Runs the main looper until [condition] holds, for at most five seconds. */
fun awaitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** The body of the first request whose path ends with [path] and that [matches]. */
fun received(path: String, matches: (JsonObject) -> Boolean = { true }): JsonObject {
    var found: ServerStub.Request? = null
    awaitUntil { found = server.requests.firstOrNull { it.path.endsWith(path) && matches(it.body) }; found != null }
    return found!!.body
}

/** Records what a callback got, in order, and whether it ran on the main thread. */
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
}

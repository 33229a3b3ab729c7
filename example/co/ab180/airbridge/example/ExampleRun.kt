/*
 * Exercises the SDK end to end under Robolectric against a local ServerStub. The stub is started
 * on port 8080 in a static setup method that runs before the test, so it listens at the config's
 * default server address. The test tracks a standard event and a custom event, waits for event
 * requests, prints each request the stub received and then stops the stub.
 */
package co.ab180.airbridge.example

import android.app.Application
import co.ab180.airbridge.Airbridge
import co.ab180.airbridge.AirbridgeConfig
import co.ab180.airbridge.event.StandardEventCategory
import co.ab180.airbridge.stub.ServerStub
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** An app's start: the SDK is set up once, sending to the config's default address, port 8080. */
class ExampleApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Airbridge.init(this, AirbridgeConfig(name = "example", token = "example-token"))
    }
}

/** Runs [ExampleApplication] under Robolectric: `mvn -q test -Dtest=ExampleRun`. */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class ExampleRun {
    @Test
    fun run() {
        Airbridge.trackEvent(StandardEventCategory.SIGN_UP, "email")
        Airbridge.trackEvent("add_to_wishlist", "shop", "blue hat", 19.9f, mapOf("color" to "blue"))

        // Polls every 50 ms until at least three requests ending in /events have arrived or 5
        // seconds have passed; on timeout it still prints whatever came.
        val end = System.currentTimeMillis() + 5_000
        while (server.requests.count { it.path.endsWith("/events") } < 3 && System.currentTimeMillis() < end) {
            Thread.sleep(50)
        }
        server.requests.forEach { println("The server received ${it.path} ${it.body["eventData"] ?: it.body}") }
        server.stop()
    }

    companion object {
        private lateinit var server: ServerStub

        @JvmStatic
        @BeforeClass
        fun startServer() {
            server = ServerStub(8080)
        }
    }
}

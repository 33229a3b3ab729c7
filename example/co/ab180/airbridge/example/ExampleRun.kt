package co.ab180.airbridge.example

import co.ab180.airbridge.Airbridge
import co.ab180.airbridge.event.StandardEventCategory
import co.ab180.airbridge.stub.ServerStub
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Runs [ExampleApplication] under Robolectric against the stand-in server, tracks two events and
 * prints what the server received: `mvn -q test -Dtest=ExampleRun`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class ExampleRun {
    @Test
    fun run() {
        Airbridge.trackEvent(StandardEventCategory.SIGN_UP, "email")
        Airbridge.trackEvent("add_to_wishlist", "shop", "blue hat", 19.9f, mapOf("color" to "blue"))

        // the install event that init sent, and the two events
        val end = System.currentTimeMillis() + 5_000
        while (server.requests.count { it.path.endsWith("/events") } < 3 && System.currentTimeMillis() < end) {
            Thread.sleep(50)
        }
        println("The server received:")
        server.requests.forEach { println("  ${it.path} ${it.body.get("eventData") ?: it.body}") }
    }

    companion object {
        private lateinit var server: ServerStub

        @JvmStatic
        @BeforeClass
        fun startServer() {
            server = ServerStub(8080)
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = server.stop()
    }
}

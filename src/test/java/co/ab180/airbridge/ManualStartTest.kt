/*
 * Drives the SDK with auto start off through a fixed sequence in which each test relies on the
 * state the previous one left. Calls fail before init; after init, events and logs wait until
 * startTracking; error logs are stored in the database, sent in one batch per level, and then
 * deleted. The sequence ends with the stub server stopped, to check that failures reach the
 * callbacks.
 */
package co.ab180.airbridge

import android.content.Intent
import android.net.Uri
import android.util.Log
import co.ab180.airbridge.internal.Reporter
import co.ab180.airbridge.internal.log.Logger
import co.ab180.airbridge.internal.storage.database.DatabaseStorage
import org.junit.Assert.*
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.IOException

/** Auto start off; the tests run in name order, as each goes on from the state the one before left. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class ManualStartTest {
    /**
     * Counts the rows in the SDK database's log table, which holds log entries not yet sent.
     */
    private fun storedRows() =
        GlobalContext.get().get<DatabaseStorage>().readableDatabase.rawQuery("SELECT * FROM log", null).use { it.count }

    private fun sent(path: String) = server.requests.filter { it.path.endsWith(path) }

    @Test
    fun a_publicCallsBeforeInitThrow() {
        // Both the tracking call and the device info getter are expected to throw
        // IllegalStateException before init.
        assertThrows(IllegalStateException::class.java) { Airbridge.trackEvent("early") }
        assertThrows(IllegalStateException::class.java) { Airbridge.getDeviceInfo() }
    }

    @Test
    fun b_nothingIsSentBeforeStartTrackingAndErrorsAreStored() {
        val config = AirbridgeConfig("shop", "secret", isAutoStartTrackingEnabled = false, serverUrl = server.url)
        Airbridge.init(RuntimeEnvironment.getApplication(), config)
        Airbridge.trackEvent("before")
        Logger.error(null, "first")
        Logger.error(IOException("disk"), "second")
        // Only the two error calls are stored, so the count settles at 2 and the plain log call
        // adds no row.
        Logger.log("only a message")
        awaitUntil { storedRows() == 2 }
        // The 200 ms pause gives any request time to be made before checking that none was.
        Thread.sleep(200)
        assertEquals(emptyList<Any>(), server.requests)
    }

    @Test
    fun c_startTrackingSendsStoredErrorsThenEvents() {
        Airbridge.startTracking()
        Airbridge.trackEvent("after")
        // The second startTracking is expected only to log that tracking has already started.
        Airbridge.startTracking()
        received("/events") { it.eventData("action") == "after" }
        assertTrue(ShadowLog.getLogsForTag("Airbridge").any { it.msg == "Airbridge SDK already started tracking" })

        val entries = received("/logs/error").body.getAsJsonArray("events").map { it.asJsonObject }
        val errors = entries.map { it.getAsJsonObject("errorInfo") }
        assertEquals(setOf("first", "second"), errors.map { it["message"].asString }.toSet())
        // Only the entry logged with an exception carries a className, so mapNotNull leaves
        // exactly one.
        assertEquals(listOf("java.io.IOException"), errors.mapNotNull { it["className"]?.asString })
        assertTrue(entries.all { it.getAsJsonObject("data").has("packageName") })
        // Stored rows are deleted once they are sent, and the pause below confirms they are not
        // sent again.
        assertEquals(0, storedRows())
        Thread.sleep(200)
        assertEquals(1, sent("/logs/error").size)
        // The event tracked before startTracking must never be sent, even after tracking starts.
        assertEquals(0, server.requests.count { it.body.eventData("action") == "before" })
    }

    @Test
    fun d_eachLevelIsABatch() {
        val reporter = GlobalContext.get().get<Reporter>()
        // Entries at ERROR and ASSERT level are stored side by side until report sends them.
        reporter.log(Log.ERROR, "test", "error", null)
        reporter.log(Log.ASSERT, "test", "assert", null)
        awaitUntil { storedRows() == 2 }
        reporter.report()
        // Each level has its own path. The error count is 2 because the previous test already sent
        // one error batch.
        awaitUntil { sent("/logs/assert").size == 1 && sent("/logs/error").size == 2 }
        // The assert batch must hold only its own entry, not the error logged with it.
        assertEquals(1, sent("/logs/assert").single().body.getAsJsonArray("events").size())
    }

    @Test
    fun e_serverDown() {
        // With the server stopped, requests fail, which is the last state this sequence leaves.
        server.stop()
        val click = callback<Boolean> { Airbridge.click("banner", null, null, it) }
        // A failed click gets onFailure only, with no onComplete after it.
        assertEquals(listOf("failure"), click.calls)

        val link = callback<Uri> { Airbridge.getDeeplink(Intent(Intent.ACTION_VIEW, Uri.parse("https://x.deeplink.page/p")), it) }
        assertEquals(listOf("failure"), link.calls)
        // An Intent with no data needs no server, so it gets only onComplete even while the server
        // is down.
        val noData = callback<Uri> { Airbridge.getDeeplink(Intent(), it) }
        assertEquals(listOf("complete"), noData.calls)
    }
}

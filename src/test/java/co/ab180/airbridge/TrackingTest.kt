package co.ab180.airbridge

import co.ab180.airbridge.event.Event
import co.ab180.airbridge.event.StandardEventCategory
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrackingTest : SdkTest() {
    private fun JsonObject.eventData() = getAsJsonObject("eventData")

    @Test
    fun initWithAutoStartSendsTheInstallEvent() {
        val body = received("/apps/shop/events") { it.eventData()["category"].asString == "install" }
        assertEquals("co.ab180.airbridge", body.getAsJsonObject("device")["packageName"].asString)
        assertEquals("Bearer secret", server.requests.first { it.path.endsWith("/events") }.authorization)
    }

    @Test
    fun trackEventSendsEveryFieldInAllThreeForms() {
        Airbridge.trackEvent(StandardEventCategory.PURCHASE, "buy", "shoes", 9.5f, mapOf("size" to 42), mapOf("color" to "red"))
        Airbridge.trackEvent("wish", "custom", "hat", 2f, mapOf("size" to 7), mapOf("color" to "blue"))
        Airbridge.trackEvent(Event(StandardEventCategory.SIGN_UP, "email"))

        val purchase = received("/events") { it.eventData()["category"].asString == "purchase" }
        assertEquals(
            """{"category":"purchase","action":"buy","label":"shoes","value":9.5,"attributes":{"size":42},"customAttributes":{"color":"red"}}""",
            purchase.eventData().toString()
        )
        assertTrue(purchase.getAsJsonObject("device").has("osVersion"))
        val custom = received("/events") { it.eventData()["action"]?.asString == "wish" }
        assertEquals(
            """{"category":"custom","action":"wish","label":"hat","value":2.0,"attributes":{"size":7},"customAttributes":{"color":"blue"}}""",
            custom.eventData().toString()
        )
        received("/events") { it.eventData()["category"].asString == "sign_up" && it.eventData()["action"].asString == "email" }
    }
}

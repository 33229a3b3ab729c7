/*
 * Runs the SDK under Robolectric against the in-process stub server and checks what reaches that
 * server and what the public calls return. Before each test, the Google install referrer stub gets
 * a referrer and the SDK is initialised with two custom domains and the stub's URL, so the
 * attribution and link tests depend on that setup. Results are read through the shared helpers.
 * `received` waits up to five seconds for a matching request. `callback` waits until a
 * RecordingCallback sees onComplete or onFailure. The stub keeps every request made in the JVM, so
 * tests match on path and body, or count differences, instead of expecting an empty list.
 */
package co.ab180.airbridge

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import co.ab180.airbridge.event.Event
import co.ab180.airbridge.event.StandardEventCategory
import co.ab180.airbridge.internal.Deeplinker
import co.ab180.airbridge.internal.hybrid.AirbridgeJavascriptInterface
import co.ab180.airbridge.internal.storage.alias.SharedPrefsStorage
import com.android.installreferrer.api.InstallReferrerClient
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.huawei.hms.ads.identifier.AdvertisingIdClient as HuaweiIdClient
import com.huawei.hms.ads.installreferrer.api.InstallReferrerClient as HuaweiReferrerClient
import com.huawei.hms.ads.installreferrer.api.ReferrerDetails as HuaweiReferrerDetails

@RunWith(RobolectricTestRunner::class)
class AirbridgeTest {
    /**
     * A getter, so each use asks Robolectric for the application of the running test instead of
     * holding one instance.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun init() {
        // Set before init so the SDK can find a Google referrer. Its utm_source and utm_campaign
        // come back from the stub as source news and campaign spring, which the attribution test
        // expects.
        InstallReferrerClient.deviceReferrer = com.android.installreferrer.api.ReferrerDetails("utm_source=news&utm_campaign=spring", 10, 20)
        // One domain is given bare and one with a scheme. The bare one is used in a link below,
        // and the schemed one is checked with isDeeplinkUrl.
        val domains = listOf("go.shop.example", "https://links.shop.example")
        // serverUrl sends every SDK request to the stub, and the token secret comes back as the
        // Bearer authorization checked in the install test.
        Airbridge.init(app, AirbridgeConfig("shop", "secret", customDomains = domains, serverUrl = server.url))
    }

    /**
     * Returns only after the callback has got onComplete or onFailure, so the recorder holds the
     * final calls and Uri.
     */
    private fun deeplink(intent: Intent) = callback<Uri> { Airbridge.getDeeplink(intent, it) }

    private fun view(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link))

    @Test
    fun initWithAutoStartSendsTheInstallEvent() {
        // No event is tracked in this test, so the install event must come from init alone;
        // `received` fails with "timed out" if it never arrives.
        val install = received("/apps/shop/events") { it.eventData("category") == "install" }
        assertEquals("Bearer secret", install.authorization)
        assertEquals("co.ab180.airbridge", install.body.getAsJsonObject("device")["packageName"].asString)
    }

    @Test
    fun trackEventSendsEveryFieldInAllThreeForms() {
        // Covers three forms: category enum with all six fields, strings with no customAttributes,
        // and a ready Event object.
        Airbridge.trackEvent(StandardEventCategory.PURCHASE, "buy", "shoes", 9.5f, mapOf("size" to 42), mapOf("color" to "red"))
        Airbridge.trackEvent("wish", "custom", "hat", 2f, mapOf("size" to 7))
        Airbridge.trackEvent(Event(StandardEventCategory.SIGN_UP, "email"))

        val purchase = received("/events") { it.eventData("category") == "purchase" }.body
        // Compared as exact JSON text, so key order, key names and number format all count: 9.5f
        // must serialise as 9.5.
        val expected = """{"category":"purchase","action":"buy","label":"shoes","value":9.5,"attributes":{"size":42},"customAttributes":{"color":"red"}}"""
        assertEquals(expected, purchase["eventData"].toString())
        val wish = received("/events") { it.eventData("action") == "wish" }.body
        // The string form puts its first argument in action and its second in category. A value of
        // 2f is written as 2.0, and customAttributes is left out, not null, when none is given.
        assertEquals("""{"category":"custom","action":"wish","label":"hat","value":2.0,"attributes":{"size":7}}""", wish["eventData"].toString())
        // Only the wait matters here: the sign-up event must arrive with its category and action
        // mapped.
        received("/events") { it.eventData("category") == "sign_up" && it.eventData("action") == "email" }
    }

    @Test
    fun aliasesMakeTheCurrentUser() {
        val deviceInfo = Airbridge.getDeviceInfo()
        deviceInfo.setAlias("id", "7")
        deviceInfo.setAlias("email", "a@b.c")
        // After removing email, only id should remain, so removeAlias must drop just the named
        // key.
        deviceInfo.removeAlias("email")
        assertEquals(mapOf("id" to "7"), Airbridge.getCurrentUser().alias)
        deviceInfo.clearAlias()
        assertEquals(emptyMap<String, String>(), Airbridge.getCurrentUser().alias)
        deviceInfo.setAlias("id", "8")
        // expireUser is expected to clear aliases just as clearAlias does, so alias id 8 must not
        // survive it.
        Airbridge.expireUser()
        assertEquals(emptyMap<String, String>(), Airbridge.getCurrentUser().alias)
    }

    @Test
    fun uuidIsKept() {
        val callback = callback<String> { Airbridge.getDeviceInfo().getUUID(it) }
        // Order is checked too: onSuccess comes first, then onComplete, with no onFailure.
        assertEquals(listOf("success", "complete"), callback.calls)
        assertTrue(callback.onMainThread)
        assertTrue(callback.result!!.isNotEmpty())
        // The UUID handed to the callback must equal the one persisted in shared preferences. The
        // storage is built with the Context that Koin holds.
        assertEquals(callback.result, SharedPrefsStorage(GlobalContext.get().get()).getUuid())
    }

    @Test
    fun advertisingIdsComeFromTheDevice() = runBlocking {
        AdvertisingIdClient.deviceInfo = AdvertisingIdClient.Info("google-ad", true)
        HuaweiIdClient.deviceInfo = HuaweiIdClient.Info("huawei-ad", false)
        assertEquals(AdvertisingIdInfo("google-ad", true), Airbridge.getDeviceInfo().getGoogleAdvertisingIdInfo())
        assertEquals(AdvertisingIdInfo("huawei-ad", false), Airbridge.getDeviceInfo().getHuaweiAdvertisingIdInfo())
        // With no device info, both stubs throw IOException. The SDK is expected to turn that into
        // an empty id and false instead of passing the error on.
        AdvertisingIdClient.deviceInfo = null
        HuaweiIdClient.deviceInfo = null
        assertEquals(AdvertisingIdInfo("", false), Airbridge.getDeviceInfo().getGoogleAdvertisingIdInfo())
        assertEquals(AdvertisingIdInfo("", false), Airbridge.getDeviceInfo().getHuaweiAdvertisingIdInfo())
    }

    @Test
    fun installReferrersComeFromTheStores() {
        // Only the Huawei referrer is set here; the Google one comes from init, and ONE store is
        // never given one.
        HuaweiReferrerClient.deviceReferrer = HuaweiReferrerDetails("huawei", 3, 4)
        val deviceInfo = Airbridge.getDeviceInfo()
        runBlocking {
            assertEquals(ReferrerDetails("utm_source=news&utm_campaign=spring", 10, 20), deviceInfo.getGoogleInstallReferrerDetails())
            assertEquals(ReferrerDetails("huawei", 3, 4), deviceInfo.getHuaweiInstallReferrerDetails())
        }
        // The ONE store stub has no referrer, so its connection reports SERVICE_UNAVAILABLE. The
        // expected outcome is onSuccess with null, then onComplete, not onFailure.
        val callback = callback<ReferrerDetails?> { deviceInfo.getOneStoreInstallReferrerDetails(it) }
        assertEquals(listOf("success", "complete"), callback.calls)
        assertNull(callback.result)
    }

    @Test
    fun appLinkIsPassedThrough() {
        // Counts link requests before and after, because the shared stub may already hold requests
        // from other tests.
        val links = { server.requests.count { "/links/" in it.path } }
        val before = links()
        val callback = deeplink(view("myapp://item/1"))
        assertEquals(listOf("success", "complete"), callback.calls)
        // A custom-scheme link is not a tracking link, so it comes back unchanged and the request
        // count stays the same.
        assertEquals(Uri.parse("myapp://item/1"), callback.result)
        assertEquals(before, links())
    }

    @Test
    fun trackingLinksBecomeTheServersDeeplink() {
        assertEquals("shop://sale", deeplink(view("https://abc.airbridge.io/p?deeplink=shop%3A%2F%2Fsale")).result.toString())
        assertEquals("shop://promo", deeplink(view("https://x.deeplink.page/promo")).result.toString())
        val intent = view("https://go.shop.example/p/3")
        assertEquals("shop://p/3", deeplink(intent).result.toString())
        // The same Intent object is passed a second time and gets only onComplete, so a link
        // yields a deeplink once per intent.
        assertEquals(listOf("complete"), deeplink(intent).calls)
    }

    @Test
    fun attributionComesFromTheInstallReferrer() {
        val callback = callback<Map<String, String>> { Airbridge.getDeviceInfo().getAttributionResult(it) }
        val expected = mapOf("source" to "news", "campaign" to "spring")
        assertEquals(expected, callback.result)
        // The suspend form must return the same map as the callback form.
        assertEquals(expected, runBlocking { Airbridge.getDeviceInfo().getAttributionResult() })

        // The stub issues a fresh random token with each attribution answer. A transform request
        // that carries it shows the SDK reuses the token it got back.
        deeplink(view("https://abc.airbridge.io/token"))
        val token = received("/attribution").answer["attributionToken"].asString
        received("/links/transform") { it["trackingLink"].asString.endsWith("/token") && it["attributionToken"]?.asString == token }
    }

    @Test
    fun linkRules() {
        val deeplinker = GlobalContext.get().get<Deeplinker>()
        // Plain http counts as well as https for a deeplink.page host.
        assertTrue(deeplinker.isDeeplinkUrl("http://a.deeplink.page/x"))
        // A custom scheme does not count, even when the host matches.
        assertFalse(deeplinker.isDeeplinkUrl("myapp://a.deeplink.page/x"))
        assertTrue(deeplinker.isDeeplinkUrl("https://links.shop.example/x"))
        // For isAirbridgeUrl, an airbridge.io host is enough even under a custom scheme. A bare
        // host string with no scheme is rejected.
        assertTrue(deeplinker.isAirbridgeUrl("myapp://abc.airbridge.io/x"))
        assertFalse(deeplinker.isAirbridgeUrl("abc.airbridge.io"))
    }

    @Test
    fun clickImpressionAndPushTokenReachTheServer() {
        val callback = callback<Boolean> { Airbridge.click("banner", "home", "Spring sale", it) }
        assertEquals(listOf("success", "complete"), callback.calls)
        assertEquals(true, callback.result)
        // The whole click body is compared as text, so no other field may be sent.
        assertEquals("""{"trackingName":"banner","group":"home","displayName":"Spring sale"}""", received("/click").body.toString())
        Airbridge.impression("banner")
        received("/impression") { it["trackingName"].asString == "banner" }
        Airbridge.registerPushToken("token-1")
        // The push token goes to its own path, distinct from events.
        received("/push-token") { it["pushToken"].asString == "token-1" }
    }

    @Test
    fun webPagesTrackAndSetAliasesThroughTheInterface() {
        val webView = WebView(app)
        Airbridge.setJavascriptInterface(webView, "shop")
        // Robolectric's shadow hands back the object registered under the name AirbridgeNative, so
        // the test can call it as a page script would.
        val bridge = shadowOf(webView).getJavascriptInterface("AirbridgeNative") as AirbridgeJavascriptInterface
        // A JSON string stands in for what a page would pass to the bridge.
        bridge.trackEvent("""{"category":"web","action":"view","value":1,"attributes":{"page":"home"}}""")
        val event = received("/events") { it.eventData("action") == "view" }.body
        // The SDK is expected to add source with the token given to setJavascriptInterface after
        // the page's own attributes.
        assertEquals("""{"page":"home","source":"shop"}""", event.getAsJsonObject("eventData")["attributes"].toString())
        // Aliases are cleared first, so the final map shows only what the bridge calls left.
        Airbridge.getDeviceInfo().clearAlias()
        bridge.setAlias("id", "9")
        bridge.setAlias("tier", "gold")
        bridge.removeAlias("tier")
        assertEquals(mapOf("id" to "9"), Airbridge.getCurrentUser().alias)
    }
}

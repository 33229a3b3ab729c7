/*
 * Provides the SDK's public entry point as a singleton. init builds a Koin container once, and the
 * other calls fetch services from it and hand work to them (ImpressionTracker, Deeplinker,
 * UserSession, AttributionProvider, Reporter). Most methods first check the initialized flag and
 * throw IllegalStateException if init has not run. Tracking is a second, one-way gate:
 * startTracking runs its startup sequence once, and trackEvent drops events until that has
 * happened.
 */
package co.ab180.airbridge

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.webkit.WebView
import co.ab180.airbridge.event.Event
import co.ab180.airbridge.event.StandardEventCategory
import co.ab180.airbridge.internal.AttributionProvider
import co.ab180.airbridge.internal.Deeplinker
import co.ab180.airbridge.internal.DeviceInfoSource
import co.ab180.airbridge.internal.DeviceInfoSourceImpl
import co.ab180.airbridge.internal.ImpressionTracker
import co.ab180.airbridge.internal.Reporter
import co.ab180.airbridge.internal.SdkLogger
import co.ab180.airbridge.internal.UserSession
import co.ab180.airbridge.internal.UserSessionImpl
import co.ab180.airbridge.internal.hybrid.AirbridgeJavascriptInterface
import co.ab180.airbridge.internal.network.NetworkConfig
import co.ab180.airbridge.internal.network.NetworkService
import co.ab180.airbridge.internal.network.NetworkServiceImpl
import co.ab180.airbridge.internal.device.AdvertisingIdProvider
import co.ab180.airbridge.internal.device.DeviceInfo
import co.ab180.airbridge.internal.device.DeviceInfoCollectorImpl
import co.ab180.airbridge.internal.device.ReferrerProvider
import co.ab180.airbridge.internal.device.ScrapperStoreImpl
import co.ab180.airbridge.internal.device.WebScrapperImpl
import co.ab180.airbridge.internal.storage.database.DatabaseStorage
import co.ab180.airbridge.internal.storage.alias.AliasManager
import co.ab180.airbridge.internal.storage.alias.SharedPrefsStorage
import co.ab180.airbridge.internal.r.AppContextHolder
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.dsl.module
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * This is the most indispensable class in the entire SDK.
 * It does initialization, tracks events, gets deeplinks, etc.
 */
object Airbridge {
    /**
     * Set to true on the first init call and never reset, so it both guards the public methods and
     * stops init from running twice.
     */
    private val initialized = AtomicBoolean(false)
    /**
     * Flips to true only on the first successful startTracking, and nothing sets it back.
     */
    private val trackingStarted = AtomicBoolean(false)

    @JvmStatic
    @JvmOverloads
    fun click(
        name: String,
        group: String? = null,
        displayName: String? = null,
        callback: AirbridgeCallback<Boolean>? = null
    ) {
        if (!initialized.get()) {
            throw IllegalStateException("Airbridge SDK is not initialized")
        }

        // The callback is optional and is passed on unchanged, so a null callback reaches
        // ImpressionTracker as null.
        koin.get<ImpressionTracker>().click(name, group, displayName, callback)
    }

    @JvmStatic
    fun expireUser() {
        koin.get<UserSession>().expire()
    }

    @JvmStatic
    fun getCurrentUser(): AirbridgeUser {
        if (!initialized.get()) {
            throw IllegalStateException("Airbridge SDK is not initialized")
        }

        // Builds a new AirbridgeUser wrapper on each call around the one shared AliasManager from
        // the container.
        return AirbridgeUser(koin.get<AliasManager>())
    }

    @JvmStatic
    fun getDeeplink(intent: Intent, callback: AirbridgeCallback<Uri>) {
        if (!initialized.get()) {
            throw IllegalStateException("Airbridge SDK is not initialized")
        }

        // Returns at once, and the parsed Uri is delivered later through the callback rather than
        // as a return value.
        koin.get<Deeplinker>().parseAsync(intent, callback)
    }

    @JvmStatic
    fun getDeviceInfo(): AirbridgeDeviceInfo {
        if (!initialized.get()) {
            throw IllegalStateException("Airbridge SDK is not initialized")
        }

        // Builds a new AirbridgeDeviceInfo on each call from four container singletons, so two
        // calls share the same underlying providers.
        return AirbridgeDeviceInfo(
            koin.get<AliasManager>(),
            koin.get<AdvertisingIdProvider>(),
            koin.get<ReferrerProvider>(),
            koin.get<AttributionProvider>()
        )
    }

    @JvmStatic
    fun impression(name: String) {
        if (!initialized.get()) {
            throw IllegalStateException("Airbridge SDK is not initialized")
        }

        koin.get<ImpressionTracker>().impression(name)
    }

    /**
     * Assigned only inside init from the Koin instance that startKoin returns, so reading it
     * before init fails as an uninitialized lateinit.
     */
    private lateinit var container: Koin
    /** Waits while init holds the lock. */
    private val koin: Koin get() = synchronized(javaClass) { container }

    @JvmStatic
    @Synchronized
    fun init(application: Application, config: AirbridgeConfig) {
        // getAndSet makes the check and the flag update one atomic step, so a repeated init call
        // returns here without calling startKoin again.
        if (initialized.getAndSet(true)) {
            return
        }

        // Each single is built lazily on its first get and then reused, and get() inside a
        // definition resolves by type. For example, SharedPrefsStorage receives the Context
        // registered as the application, and NetworkConfig receives the NetworkServiceImpl
        // singleton.
        container = startKoin {
            modules(
                module {
                    single<Application> { application }
                    single<Context> { application }
                },
                module {
                    single<AliasManager> { SharedPrefsStorage(context = get()) }
                    single<DatabaseStorage> { DatabaseStorage(context = get()) }
                },
                module {
                    single<NetworkService> { NetworkServiceImpl() }
                    single<NetworkConfig> {
                        NetworkConfig(config.name, config.token, service = get())
                    }
                },
                module {
                    single<ReferrerProvider> { WebScrapperImpl(context = get()) }
                    single<DeviceInfo> { ScrapperStoreImpl(context = get()) }
                    single<AdvertisingIdProvider> {
                        DeviceInfoCollectorImpl(context = get(), aliasManager = get())
                    }
                },
                module {
                    single<AirbridgeConfig> { config }
                    single<Reporter> { Reporter() }
                    single<Deeplinker> { Deeplinker() }
                    single<ImpressionTracker> { ImpressionTracker() }
                    single<AttributionProvider> { AttributionProvider() }
                    single<DeviceInfoSource> { DeviceInfoSourceImpl() }
                    single<UserSession> { UserSessionImpl() }
                }
            )
        }.koin

        // Runs after the container exists because the Reporter used as log writer is resolved from
        // it, and the log level comes from the config passed to init.
        SdkLogger.logger.apply {
            setLogLevel(config.logLevel)
            setLogWriter(koin.get<Reporter>())
        }

        AppContextHolder.instance.init(application)

        // With auto start on, tracking begins inside init, so later startTracking calls only log
        // that tracking has already started.
        if (config.isAutoStartTrackingEnabled) {
            startTracking()
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun registerPushToken(pushToken: String) {
        if (!initialized.get()) {
            throw IllegalStateException("Airbridge SDK is not initialized")
        }

        // May throw IOException, which is declared on the method for Java callers.
        koin.get<UserSession>().setPushToken(pushToken)
    }

    @JvmStatic
    @SuppressLint("AddJavascriptInterface")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    fun setJavascriptInterface(view: WebView, name: String) {
        if (!initialized.get()) {
            throw IllegalStateException("Airbridge SDK is not initialized")
        }

        // Page scripts see the object under the fixed name AirbridgeNative, and the name argument
        // is only passed into the interface object.
        view.addJavascriptInterface(
            AirbridgeJavascriptInterface(
                name,
                koin.get<AliasManager>(),
                koin.get<UserSession>()
            ),
            "AirbridgeNative"
        )
    }

    @JvmStatic
    fun startTracking() {
        if (!initialized.get()) {
            throw IllegalStateException("Airbridge SDK is not initialized")
        }

        // Only the first caller across threads gets past this point, and later calls log and
        // return without restarting anything.
        if (trackingStarted.getAndSet(true)) {
            SdkLogger.logger.log("Airbridge SDK already started tracking")
            return
        }

        // The startup sequence is Reporter.report, then AttributionProvider.start, then
        // UserSession.start.
        koin.get<Reporter>().report()
        koin.get<AttributionProvider>().start()
        koin.get<UserSession>().start()
    }

    @JvmStatic
    @Throws(IOException::class)
    fun trackEvent(event: Event) {
        if (!initialized.get()) {
            throw IllegalStateException("Airbridge SDK is not initialized")
        }

        // An event sent before tracking starts is logged and discarded, not queued, and no
        // exception is raised.
        if (!trackingStarted.get()) {
            SdkLogger.logger.log("The Event will be ignored because tracking is not started")
            return
        }

        koin.get<UserSession>().track(event)
    }

    @JvmStatic
    @JvmOverloads
    @Throws(IOException::class)
    fun trackEvent(
        category: StandardEventCategory,
        action: String? = null,
        label: String? = null,
        value: Float? = null,
        attributes: Map<String, *>? = null,
        customAttributes: Map<String, *>? = null
    ) {
        // Category comes first here. An event built with a StandardEventCategory value and no
        // other arguments uses null for action, label, value and both attribute maps.
        trackEvent(Event(category, action, label, value, attributes, customAttributes))
    }

    @JvmStatic
    @JvmOverloads
    @Throws(IOException::class)
    fun trackEvent(
        action: String,
        category: String? = null,
        label: String? = null,
        value: Float? = null,
        attributes: Map<String, *>? = null,
        customAttributes: Map<String, *>? = null
    ) {
        // Action comes first in this overload, so trackEvent("purchase") resolves here with action
        // "purchase" and category null, then goes through the same gates as the Event overload.
        trackEvent(Event(action, category, label, value, attributes, customAttributes))
    }
}

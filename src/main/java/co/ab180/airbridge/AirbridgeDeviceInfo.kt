package co.ab180.airbridge

import co.ab180.airbridge.internal.AttributionProvider
import co.ab180.airbridge.internal.device.AdvertisingIdProvider
import co.ab180.airbridge.internal.device.ReferrerProvider
import co.ab180.airbridge.internal.storage.alias.AliasManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The API of AirbridgeDeviceInfo can gather information related to the device where the SDK is installed.
 * Additionally, it provides APIs centered around [alias][setAlias].
 *
 * Callback variants run on the main dispatcher and call `onSuccess` followed by `onComplete`.
 */
class AirbridgeDeviceInfo internal constructor(
    private val aliasManager: AliasManager,
    private val advertisingIdProvider: AdvertisingIdProvider,
    private val referrerProvider: ReferrerProvider,
    private val attributionProvider: AttributionProvider
) {
    fun getAttributionResult(callback: AirbridgeCallback<Map<String, String>>) {
        // GlobalScope is tied to no lifecycle, so the callback may fire after the caller is gone.
        // The no-argument call resolves to the suspend overload, not back to this method.
        GlobalScope.launch(Dispatchers.Main) {
            // If the suspend call throws, neither onSuccess nor onComplete is called.
            callback.onSuccess(getAttributionResult())
            callback.onComplete()
        }
    }

    /**
     * @return [AdvertisingIdInfo] with an empty id and `false` when no value is available
     */
    suspend fun getGoogleAdvertisingIdInfo(): AdvertisingIdInfo {
        // `run` is called on a nullable result, so `this` may be null. Both fields then fall back
        // to an empty id and `false`, so the result itself is never null.
        return advertisingIdProvider.getGoogleAdvertisingId().run {
            AdvertisingIdInfo(
                advertisingId = this?.id() ?: "",
                isLimitAdTrackingEnabled = this?.isLimitAdTrackingEnabled ?: false
            )
        }
    }

    fun getGoogleInstallReferrerDetails(callback: AirbridgeCallback<ReferrerDetails?>) {
        // Null is a normal result here, not a failure, and onComplete still follows it.
        GlobalScope.launch(Dispatchers.Main) {
            callback.onSuccess(getGoogleInstallReferrerDetails())
            callback.onComplete()
        }
    }

    suspend fun getHuaweiAdvertisingIdInfo(): AdvertisingIdInfo {
        // This uses the same empty-id and `false` fallback as the Google variant when the provider
        // returns null.
        return advertisingIdProvider.getHuaweiAdvertisingId().run {
            AdvertisingIdInfo(
                advertisingId = this?.id() ?: "",
                isLimitAdTrackingEnabled = this?.isLimitAdTrackingEnabled ?: false
            )
        }
    }

    fun getHuaweiInstallReferrerDetails(callback: AirbridgeCallback<ReferrerDetails?>) {
        GlobalScope.launch(Dispatchers.Main) {
            callback.onSuccess(getHuaweiInstallReferrerDetails())
            callback.onComplete()
        }
    }

    fun getOneStoreInstallReferrerDetails(callback: AirbridgeCallback<ReferrerDetails?>) {
        GlobalScope.launch(Dispatchers.Main) {
            callback.onSuccess(getOneStoreInstallReferrerDetails())
            callback.onComplete()
        }
    }

    fun getUUID(callback: AirbridgeCallback<String>) {
        GlobalScope.launch(Dispatchers.Main) {
            callback.onSuccess(getUUID())
            callback.onComplete()
        }
    }

    /**
     * The callback type is nullable, but the value passed is never null, because the suspend
     * overload always builds an AdvertisingIdInfo.
     */
    fun getGoogleAdvertisingIdInfo(callback: AirbridgeCallback<AdvertisingIdInfo?>) {
        GlobalScope.launch(Dispatchers.Main) {
            callback.onSuccess(getGoogleAdvertisingIdInfo())
            callback.onComplete()
        }
    }

    fun getHuaweiAdvertisingIdInfo(callback: AirbridgeCallback<AdvertisingIdInfo?>) {
        GlobalScope.launch(Dispatchers.Main) {
            callback.onSuccess(getHuaweiAdvertisingIdInfo())
            callback.onComplete()
        }
    }

    /**
     * Clear all aliases in the SDK.
     */
    fun clearAlias() {
        // This removes every alias, while removeAlias removes only the given key.
        aliasManager.clear()
    }

    suspend fun getAttributionResult(): Map<String, String> =
        attributionProvider.getAttribution()

    /**
     * Returns Google Play Referrer.
     *
     * @see <a href="https://developer.android.com/google/play/installreferrer/library">Google Play Install Referrer</a>
     */
    suspend fun getGoogleInstallReferrerDetails(): ReferrerDetails? {
        // A missing referrer ends here with null, so the callback variant passes null to onSuccess
        // rather than an empty ReferrerDetails.
        val referrerDetails = referrerProvider.getGoogleReferrer() ?: return null

        return ReferrerDetails(
            installReferrer = referrerDetails.installReferrer(),
            clickTimestamp = referrerDetails.referrerClickTimestamp(),
            installBeginTimestamp = referrerDetails.installBeginTimestamp()
        )
    }

    suspend fun getHuaweiInstallReferrerDetails(): ReferrerDetails? {
        val referrerDetails = referrerProvider.getHuaweiReferrer() ?: return null

        return ReferrerDetails(
            installReferrer = referrerDetails.installReferrer(),
            clickTimestamp = referrerDetails.referrerClickTimestamp(),
            installBeginTimestamp = referrerDetails.installBeginTimestamp()
        )
    }

    suspend fun getOneStoreInstallReferrerDetails(): ReferrerDetails? {
        val referrerDetails = referrerProvider.getOneStoreReferrer() ?: return null

        return ReferrerDetails(
            installReferrer = referrerDetails.installReferrer(),
            clickTimestamp = referrerDetails.referrerClickTimestamp(),
            installBeginTimestamp = referrerDetails.installBeginTimestamp()
        )
    }

    /**
     * Returns the UUID of the device.
     */
    suspend fun getUUID(): String {
        return advertisingIdProvider.getUuid()
    }

    /**
     * Remove a single key-value alias in the SDK
     *
     * i.e. if there is a set alias as below
     *
     * ```
     * setAlias("level-one-alias", "yes!")
     * ```
     *
     * Then you can remove 'level-one-alias' with the following method.
     *
     * ```
     * removeAlias("level-one-alias")
     * ```
     *
     * @param key key of a key-value pair alias.
     */
    fun removeAlias(key: String) {
        aliasManager.remove(key)
    }

    /**
     * Set a single key-value alias in the SDK.
     *
     * ```
     * setAlias("level-one-alias", "yes!")
     * ```
     *
     * @param key key of a key-value pair alias
     * @param value value of a key-value pair alias
     */
    fun setAlias(key: String, value: String) {
        aliasManager.set(key, value)
    }
}

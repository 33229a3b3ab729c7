/*
 * Collects the device's identifiers on the IO dispatcher. Each vendor read goes through read,
 * which turns any exception into null, so callers see a missing id rather than an error. For the
 * plain id Google's is preferred, with Huawei's as the fallback. The IdResult forms pair an id
 * with a measurement flag: for Google the flag is the inverse of limit-ad-tracking, and for the
 * app set id it is always true. The UUID comes from AliasManager instead of a vendor client.
 */
package co.ab180.airbridge.internal.device

import android.content.Context
import co.ab180.airbridge.internal.storage.alias.AliasManager
import com.google.android.gms.appset.AppSet
import com.google.android.gms.tasks.Tasks
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.google.android.gms.ads.identifier.AdvertisingIdClient as GoogleAdvertisingIdClient
import com.huawei.hms.ads.identifier.AdvertisingIdClient as HuaweiAdvertisingIdClient

internal class AdvertisingId(private val id: String, val isLimitAdTrackingEnabled: Boolean) {
    fun id() = id
}

/** An id and whether it may be used for measurement. */
internal class IdResult(private val id: String, private val enabled: Boolean) {
    fun getId() = id

    fun isEnabled() = enabled
}

/** The device's ids. Each vendor call gives null when the vendor's client fails. */
internal interface AdvertisingIdProvider {
    suspend fun getGoogleAdvertisingId(): AdvertisingId?
    suspend fun getHuaweiAdvertisingId(): AdvertisingId?

    /** Google's advertising id, else Huawei's. */
    suspend fun getAdvertisingId(): String?
    suspend fun getAdvertisingIdResult(): IdResult?

    /** The Google app set id, used where no advertising id may be. */
    suspend fun getFallbackIdResult(): IdResult?
    suspend fun getAppSetId(): String?
    suspend fun getUuid(): String
}

internal class DeviceInfoCollectorImpl(
    private val context: Context,
    private val aliasManager: AliasManager
) : AdvertisingIdProvider {
    override suspend fun getGoogleAdvertisingId(): AdvertisingId? = read {
        // A null id from the vendor client also yields null rather than an AdvertisingId.
        GoogleAdvertisingIdClient.getAdvertisingIdInfo(context).run { id?.let { AdvertisingId(it, isLimitAdTrackingEnabled) } }
    }

    override suspend fun getHuaweiAdvertisingId(): AdvertisingId? = read {
        HuaweiAdvertisingIdClient.getAdvertisingIdInfo(context).run { id?.let { AdvertisingId(it, isLimitAdTrackingEnabled) } }
    }

    /**
     * Huawei is queried only when the Google call fails or has no id, e.g. Google yields null and
     * Huawei returns "h1", so the result is "h1".
     */
    override suspend fun getAdvertisingId(): String? = (getGoogleAdvertisingId() ?: getHuaweiAdvertisingId())?.id()

    /**
     * Google only, with no Huawei fallback; enabled is true exactly when limit-ad-tracking is off,
     * so a limited device gives IdResult(id, false).
     */
    override suspend fun getAdvertisingIdResult(): IdResult? =
        getGoogleAdvertisingId()?.let { IdResult(it.id(), !it.isLimitAdTrackingEnabled) }

    /**
     * Null when the app set id cannot be read; otherwise always marked enabled.
     */
    override suspend fun getFallbackIdResult(): IdResult? = getAppSetId()?.let { IdResult(it, true) }

    /**
     * Tasks.await blocks until the Play services task finishes and must not run on the main
     * thread, so read moves it to IO, and a failed task becomes null.
     */
    override suspend fun getAppSetId(): String? = read { Tasks.await(AppSet.getClient(context).appSetIdInfo).id }

    /**
     * Runs on IO because the first call may generate a UUID and store it in SharedPreferences.
     */
    override suspend fun getUuid(): String = withContext(Dispatchers.IO) { aliasManager.getUuid() }

    /** Null when the vendor's client fails. */
    private suspend fun <T> read(block: () -> T?): T? = withContext(Dispatchers.IO) { runCatching(block).getOrNull() }
}

/*
 * Reads the install referrer from the Google Play, Huawei and ONE store referrer clients, each of
 * which reports through a listener callback. Each getter builds its store's client and gives
 * connect three steps: start the connection with a listener that signals readiness, read the
 * details into an InstallReferrer, and end the connection. connect turns the callback into a
 * suspended wait on a CompletableDeferred on the IO dispatcher, so a failure inside it yields null
 * rather than an exception.
 */
package co.ab180.airbridge.internal.device

import android.content.Context
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.android.installreferrer.api.InstallReferrerClient as GoogleReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener as GoogleReferrerListener
import com.huawei.hms.ads.installreferrer.api.InstallReferrerClient as HuaweiReferrerClient
import com.huawei.hms.ads.installreferrer.api.InstallReferrerStateListener as HuaweiReferrerListener
import com.onestore.installreferrer.api.InstallReferrerClient as OneStoreReferrerClient
import com.onestore.installreferrer.api.InstallReferrerStateListener as OneStoreReferrerListener

/**
 * The timestamps are kept exactly as the store clients report them, in seconds, with no
 * conversion.
 */
internal class InstallReferrer(
    private val referrer: String?,
    private val clickTimestamp: Long,
    private val beginTimestamp: Long
) {
    fun installReferrer() = referrer

    fun referrerClickTimestamp() = clickTimestamp

    fun installBeginTimestamp() = beginTimestamp
}

/** The install referrers of the app stores. Each call gives null when the store's client fails. */
internal interface ReferrerProvider {
    suspend fun getGoogleReferrer(): InstallReferrer?
    suspend fun getHuaweiReferrer(): InstallReferrer?
    suspend fun getOneStoreReferrer(): InstallReferrer?
}

internal class WebScrapperImpl(private val context: Context) : ReferrerProvider {
    override suspend fun getGoogleReferrer() = GoogleReferrerClient.newBuilder(context).build().let { client ->
        connect({ done ->
            client.startConnection(object : GoogleReferrerListener {
                // Any setup code other than OK completes the wait with false, so connect returns
                // null without reading the referrer.
                override fun onInstallReferrerSetupFinished(responseCode: Int) =
                    done(responseCode == GoogleReferrerClient.InstallReferrerResponse.OK)
                // A disconnect also signals false; if setup has already signalled, this second
                // complete call leaves the finished deferred unchanged.
                override fun onInstallReferrerServiceDisconnected() = done(false)
            })
        }, { client.installReferrer.run { InstallReferrer(installReferrer, referrerClickTimestampSeconds, installBeginTimestampSeconds) } }, client::endConnection)
    }

    /**
     * Same flow as the Google getter, using Huawei's client, listener and OK code.
     */
    override suspend fun getHuaweiReferrer() = HuaweiReferrerClient.newBuilder(context).build().let { client ->
        connect({ done ->
            client.startConnection(object : HuaweiReferrerListener {
                override fun onInstallReferrerSetupFinished(responseCode: Int) =
                    done(responseCode == HuaweiReferrerClient.InstallReferrerResponse.OK)
                override fun onInstallReferrerServiceDisconnected() = done(false)
            })
        }, { client.installReferrer.run { InstallReferrer(installReferrer, referrerClickTimestampSeconds, installBeginTimestampSeconds) } }, client::endConnection)
    }

    /**
     * Same flow again, with the ONE store client, listener and OK code.
     */
    override suspend fun getOneStoreReferrer() = OneStoreReferrerClient.newBuilder(context).build().let { client ->
        connect({ done ->
            client.startConnection(object : OneStoreReferrerListener {
                override fun onInstallReferrerSetupFinished(responseCode: Int) =
                    done(responseCode == OneStoreReferrerClient.InstallReferrerResponse.OK)
                override fun onInstallReferrerServiceDisconnected() = done(false)
            })
        }, { client.installReferrer.run { InstallReferrer(installReferrer, referrerClickTimestampSeconds, installBeginTimestampSeconds) } }, client::endConnection)
    }

    /** Connects to a store, reads its referrer once the store is ready, and disconnects. */
    private suspend fun connect(
        start: (done: (Boolean) -> Unit) -> Unit,
        read: () -> InstallReferrer,
        end: () -> Unit
    ): InstallReferrer? = withContext(Dispatchers.IO) {
        try {
            // A fresh one-shot signal is made for each call, so concurrent getters never share
            // readiness.
            val ready = CompletableDeferred<Boolean>()
            start { ready.complete(it) }
            // The referrer is read only after a true signal: a setup code of OK leads to read, and
            // any other code leads to null.
            if (ready.await()) read() else null
        } catch (e: Exception) {
            // An exception thrown while starting the connection or reading the referrer becomes
            // null, matching the interface's contract.
            null
        } finally {
            // end runs whether the call read the details, got a false signal or threw, so the
            // connection is closed on each of these paths.
            end()
        }
    }
}

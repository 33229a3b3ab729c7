// Stand-in for the ONE store install referrer client, its shape assumed to be Google's. Only what
// the SDK calls; no referrer, as without the store, until its caller sets the device's [deviceReferrer].
package com.onestore.installreferrer.api

import android.content.Context
import android.os.RemoteException

interface InstallReferrerStateListener {
    fun onInstallReferrerSetupFinished(responseCode: Int)
    fun onInstallReferrerServiceDisconnected()
}

class ReferrerDetails(val installReferrer: String?, val referrerClickTimestampSeconds: Long, val installBeginTimestampSeconds: Long)

class InstallReferrerClient private constructor() {
    object InstallReferrerResponse {
        const val OK = 0
        const val SERVICE_UNAVAILABLE = 1
    }

    class Builder internal constructor() {
        fun build() = InstallReferrerClient()
    }

    val installReferrer: ReferrerDetails
        get() = deviceReferrer ?: throw RemoteException()

    fun startConnection(listener: InstallReferrerStateListener) = listener.onInstallReferrerSetupFinished(
        if (deviceReferrer == null) InstallReferrerResponse.SERVICE_UNAVAILABLE else InstallReferrerResponse.OK
    )

    fun endConnection() {}

    companion object {
        @JvmStatic
        var deviceReferrer: ReferrerDetails? = null

        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}

// Stand-in for the Huawei AppGallery install referrer client, which asks AppGallery on the device.
// Only what the SDK calls. It answers as a device without the store until its caller sets
// [InstallReferrerClient.deviceReferrer], the referrer that the store would hold for the app.
package com.huawei.hms.ads.installreferrer.api

import android.content.Context
import android.os.RemoteException

interface InstallReferrerStateListener {
    fun onInstallReferrerSetupFinished(responseCode: Int)

    fun onInstallReferrerServiceDisconnected()
}

class ReferrerDetails(
    val installReferrer: String?,
    val referrerClickTimestampSeconds: Long,
    val installBeginTimestampSeconds: Long
)

class InstallReferrerClient private constructor() {
    object InstallReferrerResponse {
        const val OK = 0
        const val SERVICE_UNAVAILABLE = 1
    }

    class Builder internal constructor() {
        fun build() = InstallReferrerClient()
    }

    private var connected = false

    val installReferrer: ReferrerDetails
        @Throws(RemoteException::class)
        get() = deviceReferrer.takeIf { connected } ?: throw RemoteException("Not connected")

    fun startConnection(listener: InstallReferrerStateListener) {
        connected = deviceReferrer != null
        listener.onInstallReferrerSetupFinished(
            if (connected) InstallReferrerResponse.OK else InstallReferrerResponse.SERVICE_UNAVAILABLE
        )
    }

    fun endConnection() {
        connected = false
    }

    companion object {
        @JvmStatic
        var deviceReferrer: ReferrerDetails? = null

        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}

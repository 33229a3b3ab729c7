// Stand-in for the ONE store install referrer client, which asks the ONE store app on the device;
// its shape is assumed to be that of the Google Play and Huawei clients. Only what the SDK calls.
// It answers as a device without the store until its caller sets
// [InstallReferrerClient.deviceReferrer], the referrer that the store would hold for the app.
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
        get() = deviceReferrer ?: throw RemoteException("The store is not available")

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

/*
 * Records on an Intent, as a boolean extra, whether its deeplink was already handled; an Intent
 * without the extra reads as false.
 */
package co.ab180.airbridge.internal.util

import android.content.Intent

private const val DEEPLINK_PROCESSED = "co.ab180.airbridge.deeplink_processed"

internal fun Intent.isDeeplinkProcessed(): Boolean = getBooleanExtra(DEEPLINK_PROCESSED, false)

internal fun Intent.markDeeplinkProcessed() {
    putExtra(DEEPLINK_PROCESSED, true)
}

package co.ab180.airbridge.internal

import co.ab180.airbridge.internal.log.Logger

internal object SdkLogger {
    /** The SDK's one [Logger]. */
    val logger = Logger
}

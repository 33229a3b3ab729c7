package co.ab180.airbridge.internal.network.request

/** Asks the server for the deeplink of the link that led to this install. */
internal class DeferredDeeplinkRequest(val uuid: String, val advertisingId: String?)

/*
 * Holds an install referrer string with its click and install-begin timestamps.
 */
package co.ab180.airbridge

data class ReferrerDetails(val installReferrer: String?, val clickTimestamp: Long, val installBeginTimestamp: Long)

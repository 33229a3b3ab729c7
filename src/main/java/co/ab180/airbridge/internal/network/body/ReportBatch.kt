/*
 * A batch of serialized report events with a time value, posted by NetworkConfig.sendLogs.
 */
package co.ab180.airbridge.internal.network.body

import com.google.gson.JsonElement

internal class ReportBatch(val time: Long, val events: List<JsonElement>)

package co.ab180.airbridge.internal.network.body

import com.google.gson.JsonElement

/** The stored error reports of one level, sent together. */
internal class ReportBatch(val time: Long, val events: List<JsonElement>)

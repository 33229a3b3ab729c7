/*
 * Captures error-level log calls, wraps each with SDK and device details into a JSON entry, and
 * stores it in a local "log" table. A later report() call drains that table and uploads the
 * entries in batches. The log() path fills the table and report() empties it, so the database is
 * the only state the two share. Dependencies are resolved lazily through Koin, so they must be
 * registered before either path runs.
 */
package co.ab180.airbridge.internal

import android.content.ContentValues
import android.util.Log
import co.ab180.airbridge.AirbridgeConfig
import co.ab180.airbridge.internal.device.AdvertisingIdProvider
import co.ab180.airbridge.internal.device.DeviceInfo
import co.ab180.airbridge.internal.log.LogWriter
import co.ab180.airbridge.internal.log.Logger
import co.ab180.airbridge.internal.network.EventFactory
import co.ab180.airbridge.internal.network.NetworkConfig
import co.ab180.airbridge.internal.network.body.ReportBatch
import co.ab180.airbridge.internal.network.model.ErrorInfo
import co.ab180.airbridge.internal.network.model.LogEntry
import co.ab180.airbridge.internal.network.model.LogLevel
import co.ab180.airbridge.internal.network.model.SdkInfo
import co.ab180.airbridge.internal.storage.database.DatabaseStorage
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import org.koin.java.KoinJavaComponent
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.UUID

internal class Reporter : LogWriter() {


    /**
     * These Koin-injected properties are resolved on first access, not at construction, so
     * building a Reporter does not need them yet.
     */
    private val airbridgeConfig: AirbridgeConfig by KoinJavaComponent.inject<AirbridgeConfig>(AirbridgeConfig::class.java)
    private val deviceInfo: DeviceInfo by KoinJavaComponent.inject<DeviceInfo>(DeviceInfo::class.java)
    private val networkConfig: NetworkConfig by KoinJavaComponent.inject<NetworkConfig>(NetworkConfig::class.java)
    private val advertisingIdProvider: AdvertisingIdProvider by KoinJavaComponent.inject<AdvertisingIdProvider>(AdvertisingIdProvider::class.java)
    private val databaseStorage: DatabaseStorage by KoinJavaComponent.inject<DatabaseStorage>(DatabaseStorage::class.java)
    private val exceptionHandler = CoroutineExceptionHandler { _, exception ->
        Logger.error(exception, "Unexpected exception emitted in report runner")
    }
    /**
     * No dispatcher is given, so work launched here runs on Dispatchers.Default, and uncaught
     * failures go to exceptionHandler.
     */
    private val scope = CoroutineScope(exceptionHandler)

    /**
     * Runs on the IO dispatcher and returns the row id from SQLiteDatabase.insert, which is -1 if
     * the insert fails. The level is stored in its own column so report() can group rows without
     * parsing the JSON.
     */
    internal suspend fun queue(level: Int, logEntry: LogEntry): Long = withContext(Dispatchers.IO) {
        val db = databaseStorage.writableDatabase
        val gson = Gson()
        val logString = gson.toJson(logEntry)
        db.insert("log", null, ContentValues().apply {
            put("uuid", logEntry.uuid())
            put("level", level)
            put("data", logString)
        })
    }

    override fun log(priority: Int, tag: String?, message: String?, t: Throwable?) {
        // Only Log.ERROR (6) and Log.ASSERT (7) pass this check; for example, a WARN call with
        // priority 5 returns here and is never stored.
        if (priority < Log.ERROR) return
        // Launched in GlobalScope rather than scope, so the calling thread never waits, and
        // exceptions here do not reach exceptionHandler.
        GlobalScope.launch {
            // This uuid also becomes the row key, which lets report() delete exactly the rows it
            // read.
            val uuid = UUID.randomUUID().toString()
            val sdkVersion = "M_A_v2.12.1"
            val platform = airbridgeConfig.platform
            // errorInfo carries the mapped LogLevel value, while queue() stores the raw priority
            // in the level column.
            val level = LogLevel.from(priority).value()
            val errorInfo = ErrorInfo(
                type = level,
                message = message,
                className = t?.javaClass?.name,
            )
            val sdkInfo = SdkInfo(
                version = deviceInfo.getVersion(),
                platform = deviceInfo.getPlatformType().toString(),
                appPackageName = deviceInfo.getPackageName(),
            )

            // The advertising identifiers are queried again for every log call, and each result
            // object is fetched twice, once for its id and once for its enabled flag.
            val advertisingId = advertisingIdProvider.getAdvertisingId()
            val appSetId = advertisingIdProvider.getAppSetId()
            val advertisingIdResultId = advertisingIdProvider.getAdvertisingIdResult()?.getId()
            val advertisingIdMeasurementEnabled =
                advertisingIdProvider.getAdvertisingIdResult()?.isEnabled()
            val fallbackId = advertisingIdProvider.getFallbackIdResult()?.getId()
            val appSetIdMeasurementEnabled = advertisingIdProvider.getFallbackIdResult()?.isEnabled()

            val data = EventFactory.createDeviceData(
                deviceInfo,
                advertisingId,
                appSetId,
                advertisingIdResultId,
                advertisingIdMeasurementEnabled,
                fallbackId,
                appSetIdMeasurementEnabled,
                airbridgeConfig.isLocationCollectionEnabled,
            )
            // The capture time is kept per entry, separate from the batch timestamp that report()
            // sets when sending.
            val time = System.currentTimeMillis()

            queue(
                priority,
                LogEntry(
                    uuid = uuid,
                    sdkVersion = sdkVersion,
                    platform = platform,
                    errorInfo = errorInfo,
                    sdkInfo = sdkInfo,
                    data = data,
                    time = time,
                )
            )
        }
    }

    /**
     * Returns the launched Job. Each call reads the whole table, not just rows added since the
     * last report.
     */
    internal fun report() = scope.launch {
        val db = databaseStorage.writableDatabase
        val cursor = db.rawQuery("SELECT * from log", null)
        cursor.use {
            val uuids = mutableListOf<String>()
            val map = mutableMapOf<Int, MutableList<JsonElement>>()
            while (cursor.moveToNext()) {
                val uuid = cursor.getString(cursor.getColumnIndex("uuid"))
                val level = cursor.getInt(cursor.getColumnIndex("level"))
                val data = cursor.getString(cursor.getColumnIndex("data"))
                // Rows are grouped by their stored priority, so rows with levels 6, 6 and 7 become
                // {6: [a, b], 7: [c]} and lead to two sendLogs calls.
                if (!map.containsKey(level)) map[level] = mutableListOf()
                map[level]?.add(JsonParser.parseString(data))

                uuids.add(uuid)
            }
            // Only the rows read are deleted, so rows queued meanwhile wait for the next report;
            // the sends below work from the in-memory copy.
            uuids.forEach { db.delete("log", "uuid = ?", arrayOf(it)) }
            for (entry in map) {
                val level = entry.key
                val events = entry.value

                // The rows were already deleted, so if sending a level's batch throws, those
                // entries are dropped; the other levels are still sent.
                try {
                    networkConfig.sendLogs(
                        LogLevel.from(level),
                        ReportBatch(System.currentTimeMillis(), events)
                    )
                } catch (_: Throwable) {}
            }
        }
    }
}

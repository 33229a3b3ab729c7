/*
 * Keeps user aliases as string entries in the airbridge_alias preferences and the device UUID in
 * airbridge_device. Writes use apply, so they are saved to disk in the background while the
 * in-memory values change at once.
 */
package co.ab180.airbridge.internal.storage.alias

import android.content.Context
import java.util.UUID

internal class SharedPrefsStorage(context: Context) : AliasManager {
    private val aliases = context.getSharedPreferences("airbridge_alias", Context.MODE_PRIVATE)
    private val device = context.getSharedPreferences("airbridge_device", Context.MODE_PRIVATE)

    override fun set(key: String, value: String) = aliases.edit().putString(key, value).apply()

    override fun remove(key: String) = aliases.edit().remove(key).apply()

    override fun clear() = aliases.edit().clear().apply()

    /**
     * Values are converted with toString, so any non-string entry in the file still comes back as
     * text.
     */
    override fun getAll(): Map<String, String> = aliases.all.mapValues { it.value.toString() }

    /**
     * Synchronized so that two concurrent first calls cannot each generate and store a different
     * UUID.
     */
    @Synchronized
    override fun getUuid(): String = device.getString("uuid", null)
        ?: UUID.randomUUID().toString().also { device.edit().putString("uuid", it).apply() }
}

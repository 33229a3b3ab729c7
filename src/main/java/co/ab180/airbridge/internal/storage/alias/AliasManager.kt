package co.ab180.airbridge.internal.storage.alias

/**
 * The aliases of the current user, and the device UUID.
 */
internal interface AliasManager {
    fun set(key: String, value: String)

    fun remove(key: String)

    fun clear()

    fun getAll(): Map<String, String>

    /** The device UUID: made on the first call and kept. */
    fun getUuid(): String
}

package co.ab180.airbridge.internal.storage.alias
internal interface AliasManager {
    fun set(key: String, value: String)
    fun remove(key: String)
    fun clear()
    fun getAll(): Map<String, String>

    /** The device UUID: made on the first call and kept. */
    fun getUuid(): String
}

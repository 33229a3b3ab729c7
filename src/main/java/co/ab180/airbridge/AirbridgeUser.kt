package co.ab180.airbridge

import co.ab180.airbridge.internal.storage.alias.AliasManager

/** The current user, as the aliases stored for it when this object was made. */
class AirbridgeUser internal constructor(aliasManager: AliasManager) {
    val alias: Map<String, String> = aliasManager.getAll()
}

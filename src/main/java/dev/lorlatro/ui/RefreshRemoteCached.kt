package dev.lorlatro.ui

import dev.lorlatro.mods.CatalogSnapshot

// Reads the catalog that is already cached.
class RefreshRemoteCached (private val shell: Shell) {
    /**
     * Unlike RefreshRemoteResult, exceptions here are not wrapped in a Result.
     */
    suspend fun run() : CatalogSnapshot {
        return shell.remoteCatalog.cached()
    }
}

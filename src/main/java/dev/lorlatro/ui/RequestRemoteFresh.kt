/*
 * Calls ensureFiles for a mod and its missing names under a shell.fileSlots permit, released in
 * finally even when ensureFiles throws.
 */
package dev.lorlatro.ui

import dev.lorlatro.mods.Catalog
import dev.lorlatro.mods.RemoteMod

class RequestRemoteFresh (private val shell: Shell, private val mod: RemoteMod, private val missing: List<String>) {
    suspend fun run() : Catalog.Entry {
        val permit = shell.fileSlots
        permit.acquire()
        try {
            return shell.remoteCatalog.ensureFiles(mod, missing)
        } finally {
            permit.release()
        }
    }
}

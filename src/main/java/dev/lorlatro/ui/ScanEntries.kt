package dev.lorlatro.ui

import dev.lorlatro.mods.Catalog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads every installed mod off disk into a [Catalog.Entry], skipping mods that have no
 * directory. Runs on Dispatchers.Default.
 */
internal suspend fun Shell.scanEntries(): List<Catalog.Entry> = withContext(Dispatchers.Default) {
    // A mod whose directory lookup returns null is dropped, and the result keeps repo.list()
    // order.
    repo.list().mapNotNull { m -> repo.dirOf(m.uid)?.let { p -> catalog.fromDisk(m, p) } }
}

package dev.lorlatro.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import dev.lorlatro.mods.Catalog

/**
 * The latest published copy of each remote entry, keyed by uid. Every publish bumps the
 * entry's media revision.
 */
class StoreMedia {
    private val cells = LinkedHashMap<String, MutableState<Catalog.Entry?>>()
    /**
     * Reading an unknown uid creates an empty cell, so a later publish updates state already
     * observed.
     */
    private fun cell(uid: String) = cells.getOrPut(uid) { mutableStateOf<Catalog.Entry?>(null) }

    /** The published copy of [entry] if its download digest still matches, otherwise [entry] itself. */
    fun entryFor(entry: Catalog.Entry): Catalog.Entry {
        val r = entry.remote ?: return entry
        // A stored copy whose digest differs is stale and ignored.
        return cell(entry.uid).value?.takeIf { it.remote?.download?.sha256 == r.download.sha256 } ?: entry
    }

    /** Stores [entry] in its cell with the media revision bumped. */
    fun publish(entry: Catalog.Entry) {
        val c = cell(entry.uid)
        // Counts from the stored copy, not the incoming entry: first publish gives 1.
        c.value = entry.copy(mediaRevision = (c.value?.mediaRevision ?: 0) + 1)
    }
}

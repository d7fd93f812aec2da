package dev.lorlatro.mods

/** Progress of a catalog operation: how many items are done out of the total. */
data class CatalogProgress(val completed: Int, val total: Int)

/*
 * Orders catalog entries by manifest name in the current UI language, lowercased, so "beta" sorts
 * before "Gamma".
 */
package dev.lorlatro.ui

import dev.lorlatro.mods.Catalog

/**
 * Same ordering as MergedCatalogByName.
 */
class OfferUpdateNoticesByName : Comparator<Catalog.Entry> {
    override fun compare(a: Catalog.Entry, b: Catalog.Entry): Int {
        return compareValues(
            a.manifest.nameFor(UiLocalization.language).lowercase(),
            b.manifest.nameFor(UiLocalization.language).lowercase()
        )
    }
}

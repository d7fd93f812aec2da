package dev.lorlatro.ui

import dev.lorlatro.mods.Catalog

/**
 * Index de busca: concatena os campos pesquisáveis de cada entrada UMA vez, na construção.
 *
 * Cobre nome/id/uid/categoria/resumo/descrição e creditos.
 */
class PackageSearchIndex(packages: List<Catalog.Entry>, val language: String = "pt-BR") {

    /**
     * Built once; if two entries share a uid, the later one replaces the earlier in the map.
     */
    private val textByUid: Map<String, String> = packages.associate { entry ->
        val m = entry.manifest
        entry.uid to searchText(
            listOf(
                m.nameFor(language), m.name, m.id, m.uid, m.category,
                m.summaryFor(language), m.summary, m.description, m.credits.joinToString(" ") { it.name }
            ).joinToString(" ")
        )
    }

    fun matches(uid: String, terms: List<String>): Boolean {
        val text = textByUid[uid] ?: return false
        // An empty terms list matches every indexed uid, while an unknown uid never matches. Terms
        // are compared as given.
        return terms.all { text.contains(it) }
    }
}

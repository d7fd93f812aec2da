package dev.lorlatro.ui

import dev.lorlatro.mods.Catalog

/**
 * Prepara o catálogo (primeira execução, atualização dos instalados, bancada) e devolve as entradas.
 */
internal fun Shell.seedCatalogEntries(): List<Catalog.Entry> {
    // The returned entries are read only after all three preparation steps have run.
    catalog.seedOnFirstRun()
    catalog.refreshInstalledOnUpdate()
    catalog.seedBench()
    return catalog.entries
}

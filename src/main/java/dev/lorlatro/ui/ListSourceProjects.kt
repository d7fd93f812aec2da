package dev.lorlatro.ui

import dev.lorlatro.mods.ModSources

/**
 * Lista os projetos de fonte conhecidos.
 */
internal fun Shell.listSourceProjects(): List<ModSources.Project> = sourceLocations.list()

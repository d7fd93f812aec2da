package dev.lorlatro.ui

import dev.lorlatro.mods.ModSources

/**
 * Lista os projetos de fonte conhecidos.
 */
internal fun Shell.listSourceProjectsNow(): List<ModSources.Project> = sourceLocations.list()

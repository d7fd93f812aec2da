package dev.lorlatro.ui

import dev.lorlatro.mods.SourceLocations

/**
 * Troca a lista de pastas de fontes exibida.
 */
internal fun Shell.applySourceFolders(folders: List<SourceLocations.Location>) {
    // Replaces the whole list rather than merging, so an empty list clears it.
    sourceFolders = folders
}

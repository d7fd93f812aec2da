/*
 * Replaces shell.sourceFolders with the given list when run; nothing is merged.
 */
package dev.lorlatro.ui

import dev.lorlatro.mods.SourceLocations

class RemoveSourceFolderUpdate (private val shell: Shell, private val folders: List<SourceLocations.Location>) {
    suspend fun run() { shell.sourceFolders = folders }
}

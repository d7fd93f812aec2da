package dev.lorlatro.ui

import dev.lorlatro.mods.CatalogProgress

// Only moves the bar forward while loading: progress with a lower completed count than the
// current one is refused, so the bar can never jump backwards.
class RefreshRemoteProgress (private val shell: Shell, private val progress: CatalogProgress) {
    suspend fun run() {
        if (shell.remoteStatus == RemoteStatus.Loading){
            // A null current progress counts as 0; an equal count still replaces the stored
            // progress.
            if (progress.completed >= (shell.remoteProgress?.completed ?: 0)) {
                shell.remoteProgress = progress
            }
        }
    }
}

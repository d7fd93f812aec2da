package dev.lorlatro.ui

import dev.lorlatro.mods.CatalogSnapshot
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

class RefreshRemoteResult (private val shell: Shell) {
    @Suppress("TooGenericExceptionCaught")
    suspend fun run() : Result<CatalogSnapshot> {
        return try {
            // Progress is applied in separate coroutines on shell.scope, not awaited; every
            // Throwable but a cancellation becomes a failure.
            Result.success(shell.remoteCatalog.refresh { progress ->
                shell.scope.launch { RefreshRemoteProgress(shell, progress).run() }
            })
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }
}

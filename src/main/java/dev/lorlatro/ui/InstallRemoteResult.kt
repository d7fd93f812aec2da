/*
 * Downloads one remote mod and imports it, holding a download permit throughout and reporting
 * progress to the shell from separately launched coroutines. The import runs under
 * shell.installLock, the downloaded file is deleted afterwards, and any failure other than
 * cancellation is returned as Result.failure.
 */
package dev.lorlatro.ui

import dev.lorlatro.mods.ModManifest
import dev.lorlatro.mods.RemoteMod
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

class InstallRemoteResult (private val shell: Shell, private val mod: RemoteMod) {
    @Suppress("TooGenericExceptionCaught")
    suspend fun run() : Result<ModManifest> {
        return try {
            val permit = shell.downloadSlots
            // Every exit path below releases this permit exactly once, whichever of download,
            // import or delete throws.
            permit.acquire()
            val file: File
            try {
                // Starts at -1 so even 0% reaches shell.downloads; later updates launch only when
                // the whole percent changes, e.g. p 0.251 and 0.259 both give 25.
                var shown = -1
                file = shell.remoteCatalog.download(mod) { p ->
                    val pct = (p * 100).toInt()
                    if (pct != shown) {
                        shown = pct
                        shell.scope.launch { shell.recordDownloadProgress(mod, p) }
                    }
                }
            } catch (e: Throwable) {
                permit.release()
                throw e
            }
            val manifest: ModManifest
            try {
                // getOrThrow turns a failed import into an exception, so the handler below deletes
                // the file and releases the permit before rethrowing.
                manifest = shell.installLock.withLock { shell.repo.import(file).getOrThrow() }
            } catch (e: Throwable) {
                try {
                    file.delete()
                } finally {
                    permit.release()
                }
                throw e
            }
            try {
                file.delete()
            } catch (e: Throwable) {
                permit.release()
                throw e
            }
            permit.release()
            Result.success(manifest)

        } catch (e: CancellationException) {
            // A cancelled caller stops here instead of carrying on with a failure value.
            throw e
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }
}

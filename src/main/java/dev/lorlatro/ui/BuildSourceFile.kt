package dev.lorlatro.ui

import dev.lorlatro.mods.ModManifest

/**
 * Compila o projeto de fonte [key] num pacote temporário; opcionalmente copia o resultado para [destination]
 * e/ou instala o pacote. O arquivo temporário é apagado quando foi copiado ou instalado.
 */
internal fun Shell.buildSourceFile(
    key: String,
    destination: android.net.Uri?,
    install: Boolean,
): Pair<ModManifest, String> {
    // A random name gives each build its own work file.
    val workFile = java.io.File(sourceBuilds, "source-${java.util.UUID.randomUUID()}.bl")
    try {
        val manifest = sourceLocations.build(key, workFile)
        if (destination != null) {
            // Mode "wt" truncates an existing destination so no old bytes remain after the copy.
            requireNotNull(sourceContext.contentResolver.openOutputStream(destination, "wt")) { "não consegui criar o arquivo" }
                    .use { out -> workFile.inputStream().use { it.copyTo(out) } }
        }
        if (install) {
            // Only a pack new to the library is turned on; a reinstall keeps its state.
            val isNew = repo.dirOf(manifest.uid) == null
            repo.import(workFile).getOrThrow()
            if (isNew && Prefs(sourceContext).enableOnInstall) repo.setEnabled(manifest.uid, true)
        }
        return manifest to workFile.absolutePath
    } finally {
        // The file is kept when neither copied nor installed, because the returned path is then
        // the only result.
        if (install || destination != null) workFile.delete()
    }
}

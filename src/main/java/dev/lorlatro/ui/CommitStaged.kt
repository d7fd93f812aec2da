package dev.lorlatro.ui

import dev.lorlatro.mods.ModManifest
import dev.lorlatro.mods.ModRepository

/**
 * Efetiva a instalação de um pacote já preparado.
 */
internal fun Shell.commitStaged(pkg: ModRepository.StagedPackage): Result<ModManifest> = repo.commit(pkg)

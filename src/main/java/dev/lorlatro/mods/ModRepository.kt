package dev.lorlatro.mods

import android.content.Context
import android.net.Uri
import java.io.File

/**
 * SKELETON (to be filled): the installed library in app storage ([root]).
 * A `.bl` is staged (copied + checked), then committed into `root/<uid>/`; the enabled set
 * and the load order persist in `root/library.json`.
 */
class ModRepository(private val context: Context, val root: File) {
    class StagedPackage internal constructor(val manifest: ModManifest, internal val dir: File)

    fun stage(uri: Uri, onProgress: (Float) -> Unit): Result<StagedPackage> = TODO()

    fun commit(staged: StagedPackage): Result<ModManifest> = TODO()

    fun import(file: File): Result<ModManifest> = TODO()

    /** Installed manifests in load order. */
    fun list(): List<ModManifest> = TODO()

    fun dirOf(uid: String): File? = TODO()

    fun enabled(): Set<String> = TODO()

    fun setEnabled(uid: String, on: Boolean): Unit = TODO()

    /** Moves [uid] to the load-order position of [target]. */
    fun move(uid: String, target: String): Unit = TODO()

    fun delete(uid: String): Unit = TODO()
}

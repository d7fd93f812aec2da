package dev.lorlatro.game

import android.content.Context
import java.io.File
import java.io.FileOutputStream

/**
 * Copies the bundled .NET runtime files out of the APK's assets into
 * app-private storage, re-copying them only when the app's last update
 * time changes.
 */
object DotnetRuntime {

    private const val FOLDER = "dotnet"
    private const val STAMP = ".stamp"

    /**
     * Returns the directory holding the extracted runtime, or "" if the APK
     * has no bundled runtime.
     */
    fun prepare(ctx: Context): String {
        val names = ctx.assets.list(FOLDER) ?: emptyArray()
        if (names.isEmpty()) return ""

        loadCrypto()

        val dir = File(ctx.filesDir, FOLDER)
        // This time changes whenever the APK is installed or updated, which forces a fresh copy.
        val stamp = ctx.packageManager
            .getPackageInfo(ctx.packageName, 0)
            .lastUpdateTime
            .toString()

        val stampFile = File(dir, STAMP)
        if (stampFile.isFile && stampFile.readText() == stamp) {
            return dir.absolutePath
        }

        // Clearing the folder first drops files the new APK no longer bundles.
        dir.deleteRecursively()
        dir.mkdirs()
        for (name in names) {
            ctx.assets.open("$FOLDER/$name").use { input ->
                FileOutputStream(File(dir, name)).use { output -> input.copyTo(output) }
            }
        }
        // Written only after every file is copied, so an interrupted extraction leaves no stamp
        // and the next call copies everything again.
        stampFile.writeText(stamp)

        return dir.absolutePath
    }

    private fun loadCrypto() {
        try {
            System.loadLibrary("System.Security.Cryptography.Native.Android")
        } catch (_: UnsatisfiedLinkError) {
            // Non-fatal: the library is optional.
        }
    }
}

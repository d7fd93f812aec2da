/*
 * Reports whether one fixed package is installed and opens its store listing when asked. check
 * returns a Status whose keys name the title and message text; openStore tries the store-app link
 * before the web page.
 */
package dev.lorlatro.game

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

object Eligibility {

    /**
     * OK carries empty keys because it needs no message.
     */
    enum class Status(val titleKey: String, val messageKey: String) {
        OK("", ""),
        NOT_INSTALLED(
            "TerrariaRequiredTitle",
            "TerrariaRequiredDescription",
        ),
    }

    fun check(ctx: Context): Status {
        if (!isInstalled(ctx)) return Status.NOT_INSTALLED
        return Status.OK
    }

    /**
     * getPackageInfo throws when the package is absent, so a successful call means it is
     * installed.
     */
    private fun isInstalled(ctx: Context): Boolean =
        runCatching {
            ctx.packageManager.getPackageInfo("com.and.games505.TerrariaPaid", 0)
        }.isSuccess

    fun openStore(ctx: Context) {
        val market = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("market://details?id=com.and.games505.TerrariaPaid"),
        )
        val web = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/apps/details?id=com.and.games505.TerrariaPaid"),
        )
        // Try the store app first, then fall back to the web page.
        for (intent in listOf(market, web)) {
            try {
                // NEW_TASK lets this start from a non-activity Context.
                ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return
            } catch (_: ActivityNotFoundException) {
                // If neither intent resolves, the method returns without opening anything.
                continue
            }
        }
    }
}

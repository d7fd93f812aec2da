package dev.lorlatro.mods

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.serialization.Serializable

@Serializable
data class RemoteMod(
    val uid: String,
    val version: String = "",
    val download: RemoteDownload,
    val files: List<String> = emptyList(),
    val manifest: ModManifest? = null,
    /**
     * ISO-8601 UTC datetime (`"yyyy-MM-dd'T'HH:mm:ss'Z'"`). Null = unknown.
     */
    val publishedAt: String? = null,
) {
    /** Whether [publishedAt] lies within the week before [now]. A missing/unparsable
     *  [publishedAt] yields `false`. */
    fun isNew(now: Long): Boolean {
        val pub = publishedMillis ?: return false
        val age = now - pub
        // 7 days is 604,800,000 ms. The end is excluded, and a future publishedAt gives a negative
        // age, so neither counts as new.
        return age in 0 until (7L * 24 * 3600 * 1000)
    }

    val publishedMillis: Long?
        get() = publishedAt?.let {
            // A malformed string makes parse throw, and this turns that into null.
            runCatching {
                // The quoted 'Z' is matched as literal text, not as a zone, so UTC must be set
                // explicitly.
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
                    .apply { timeZone = TimeZone.getTimeZone("UTC") }
                    .parse(it)?.time
            }.getOrNull()
        }

    /** The mod's icon path if the listing declares one, else the default name. */
    val iconFile: String
        get() = Catalog.ICONS.firstOrNull { it in files } ?: "icon.png"

    /** The mod's banner path if the listing declares one, else the default name. */
    val bannerFile: String
        get() = Catalog.BANNERS.firstOrNull { it in files } ?: "banner.png"
}

package dev.lorlatro.mods

/**
 * 12 * 60 * 60 * 1000 = 43,200,000 ms.
 */
const val UPDATE_REMIND_MS = 12 * 60 * 60 * 1000L

// A server version only matters when the mod is installed locally and the server
// version is newer than it. It is then due when it was never announced, when it is
// newer than the last announced version, or when the reminder window has passed
// since the last announcement. `available` = uid -> server version;
// `installed` = uid -> local version; `announced` = uid -> last notice.
fun dueModUpdates(
    installed: Map<String, String>,
    available: Map<String, String>,
    announced: Map<String, UpdateNotice>,
    now: Long,
): Set<String> = available.mapNotNullTo(LinkedHashSet()) { (uid, remote) ->
    val local = installed[uid]
    val last = announced[uid]
    // Not installed, or the server version is not newer: never due.
    if (local == null || compareVersions(remote, local) <= 0) return@mapNotNullTo null
    // Re-reminds for the same version once the window passes, e.g. shownAt 0 and now 43,200,000 is
    // due. The result keeps the iteration order of `available`.
    if (last == null || compareVersions(remote, last.version) > 0 ||
        now - last.shownAt >= UPDATE_REMIND_MS) uid else null
}

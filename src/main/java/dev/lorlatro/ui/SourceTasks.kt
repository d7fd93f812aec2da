package dev.lorlatro.ui

import dev.lorlatro.mods.ModSources
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs [operation] on Dispatchers.Default and returns its message. */
internal suspend fun runOperation(operation: () -> String): String = withContext(Dispatchers.Default) {
    // The operation's work stays off the caller's thread, and anything it throws reaches the
    // caller.
    operation()
}

/** The saved source locations' projects, listed on Dispatchers.Default. */
internal suspend fun Shell.listSourceProjects(): List<ModSources.Project> =
    withContext(Dispatchers.Default) { listSourceProjectsNow() }

@file:JvmName("ShellKt")

package dev.lorlatro.ui

/** How long a project's remote data is trusted before it is fetched again. */
private const val REMOTE_TTL_MS = 10 * 60_000L

private const val SHOWN_AT = "@shownAt"

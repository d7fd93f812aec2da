/*
 * Serializable index of remote mods and featured strings, where absent fields decode to their
 * defaults.
 */
package dev.lorlatro.mods

import kotlinx.serialization.Serializable

@Serializable data class RemoteIndex(
    val format:   Int             = 1,
    val mods:     List<RemoteMod> = emptyList(),
    val featured: List<String>    = emptyList(),
)

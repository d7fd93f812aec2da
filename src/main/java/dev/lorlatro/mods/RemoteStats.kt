/*
 * Download counts per key; defaults let decoding skip absent fields.
 */
package dev.lorlatro.mods

import kotlinx.serialization.Serializable

@Serializable
internal data class RemoteStats(
    val format: Int = 1,
    val updatedAt: String? = null,
    val downloads: Map<String, Long> = emptyMap(),
)

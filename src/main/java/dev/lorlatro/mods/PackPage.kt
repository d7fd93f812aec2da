/*
 * Pairs a title with a file string, and kotlinx.serialization generates its serializer from both
 * properties.
 */
package dev.lorlatro.mods

import kotlinx.serialization.Serializable

@Serializable
data class PackPage(
    val title: String,
    val file: String
)

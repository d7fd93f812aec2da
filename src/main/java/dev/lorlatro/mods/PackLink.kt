/*
 * Pairs a title with a URL string, and kotlinx.serialization generates its serializer from both
 * properties.
 */
package dev.lorlatro.mods

import kotlinx.serialization.Serializable

@Serializable
data class PackLink(
    val title: String,
    val url: String
)

package dev.lorlatro.mods

import kotlinx.serialization.Serializable

/**
 * A single contributor. [name] is the only required field; every other field is optional
 * and defaults to an empty string.
 */
@Serializable
data class Author(
    val name: String,
    val role: String = "",
    val avatar: String = "",
    val color: String = "",
    val link: String = "",
)

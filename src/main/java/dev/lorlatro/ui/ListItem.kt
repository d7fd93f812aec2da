/*
 * Holds a nullable checked flag together with a list of MdBlock children.
 */
package dev.lorlatro.ui

data class ListItem(
    val checked: Boolean?,
    val children: List<MdBlock>,
)

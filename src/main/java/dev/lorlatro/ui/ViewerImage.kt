/*
 * Holds an image path with an optional label, empty by default.
 */
package dev.lorlatro.ui

data class ViewerImage(val path: String, val label: String = "")

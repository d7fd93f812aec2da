/*
 * Models the kinds of page a package view can show, most carrying a list of parsed Markdown
 * blocks.
 */
package dev.lorlatro.ui

internal sealed class Page(private val sourceTitle: String) {
    /**
     * Custom titles are shown as given, while other kinds translate their fixed key.
     */
    val title: String get() = if (this is Custom) sourceTitle else tr(sourceTitle)
    class Description(val blocks: List<MdBlock>) : Page("Description")
    class Changelog(val blocks: List<MdBlock>) : Page("Changelog")
    class License(val blocks: List<MdBlock>) : Page("License")
    class Credits : Page("Credits")
    class Custom(title: String, val blocks: List<MdBlock>) : Page(title)
}

/*
 * Enumerates two legal texts, each pairing a title with a markdown file name.
 */
package dev.lorlatro.ui

internal enum class LegalText(val title: String, val file: String) {
    LICENSE("License", "LICENSE.md"),
    THIRD_PARTY("ThirdParties", "THIRD_PARTY_NOTICES.md"),
}

/*
 * Resolves mod text for a language through the TranslationCatalog culture code. Culture-specific
 * markdown is tried before unsuffixed markdown, and descriptions finally fall back to manifest
 * fields.
 */
package dev.lorlatro.mods

import bunny.TranslationCatalog

fun modCulture(language: String): String = TranslationCatalog.culture(language)

/**
 * A blank translation yields null so callers can fall back.
 */
fun localizedText(values: Map<String, String>, language: String): String? =
    values[modCulture(language)]?.takeIf(String::isNotBlank)

private fun readLocalizedMarkdown(
    name: String,
    language: String,
    readText: (String) -> String?
): String? {
    // For culture c and name changelog, this reads changelog_c.md, then changelog.md; blank
    // content counts as absent.
    readText("${name}_${modCulture(language)}.md")
        ?.takeIf(String::isNotBlank)
        ?.let { return it }
    return readText("$name.md")?.takeIf(String::isNotBlank)
}

fun readModDescription(
    manifest: ModManifest,
    language: String,
    readText: (String) -> String?
): String? {
    readLocalizedMarkdown("description", language, readText)?.let { return it }

    // Fall back to the manifest description, or to its summary when that is blank.
    val manifestDescription = manifest.description
    if (manifestDescription.isNotBlank()) return manifestDescription

    return manifest.summaryFor(language)
}

fun readModChangelog(language: String, readText: (String) -> String?): String? =
    readLocalizedMarkdown("changelog", language, readText)

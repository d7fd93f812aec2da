package dev.lorlatro.mods

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** O manifest.json na raiz de um pacote `.bl` (e de um projeto de fonte). */
@Serializable
data class ModManifest(
    val uid: String = "",
    val id: String = "",
    val name: String = "",
    val version: String = "",
    val author: String = "",
    val type: String = "mod",
    val blVersion: Int = 2,
    /** Arquivo de entrada, relativo à pasta content/. */
    val entry: String = "main.js",
    /** Nomes localizados por cultura (ex.: "pt-BR" -> "Espadas"). */
    val names: Map<String, String> = emptyMap(),
    val description: String = "",
    val summary: String = "",
    val summaries: Map<String, String> = emptyMap(),
    val category: String = "",
    @SerialName("authors")
    @Serializable(with = AuthorListSerializer::class)
    val credits: List<Author> = emptyList(),
    val featured: Boolean = false,
    val pages: List<PackPage> = emptyList(),
    val links: List<PackLink> = emptyList(),
    val theme: PackTheme = PackTheme(),
) {
    val packType: PackType get() = PackType.entries.firstOrNull { it.label == type.lowercase() } ?: PackType.MOD

    val hasValidUid: Boolean get() = isValidUid(uid)

    /** Pacote de um formato anterior ao blVersion 2, que o loader atual não carrega. */
    val isOutdated: Boolean get() = blVersion < 2

    fun nameFor(language: String): String = localizedText(names, language) ?: name

    fun summaryFor(language: String): String = localizedText(summaries, language) ?: summary

    companion object {
        private val UID = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")

        /** UUID canônico em minúsculas, como o que ModSources gera. */
        fun isValidUid(uid: String): Boolean = UID.matches(uid)
    }
}

/** Tipo de pacote, do campo `type` do manifesto. */
enum class PackType(val label: String) { MOD("mod"), TEXTURE("texture"), FONT("font") }

/** Cores dos botões da página do pacote, em hex (`#RRGGBB`); vazias usam a paleta. */
@Serializable
data class PackTheme(val button: String = "", val buttonText: String = "")

/** Onde baixar o pacote de um mod da loja. */
@Serializable
data class RemoteDownload(val url: String, val sha256: String = "", val size: Long = 0)

/** A última versão anunciada de um mod e quando ([shownAt], ms). */
data class UpdateNotice(val version: String, val shownAt: Long)

/** Compara versões por segmentos numéricos: "1.10" > "1.9", "1.0" == "1". */
fun compareVersions(a: String, b: String): Int {
    val x = a.split('.', '-', '+').map { it.toIntOrNull() ?: 0 }
    val y = b.split('.', '-', '+').map { it.toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(x.size, y.size)) {
        val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
        if (c != 0) return c
    }
    return 0
}

/**
 * Resolve [path] (separadores '/' ou '\\' quando [backslashes]) dentro de [base]; null quando o
 * caminho é absoluto ou sai de [base] (ex.: "../x").
 */
fun resolvePackagePath(base: String, backslashes: Boolean, path: String): String? {
    val normalized = if (backslashes) path.replace('\\', '/') else path
    if (normalized.startsWith('/')) return null
    val parts = ArrayList<String>()
    for (part in normalized.split('/')) when (part) {
        "", "." -> Unit
        ".." -> if (parts.isEmpty()) return null else parts.removeAt(parts.lastIndex)
        else -> parts += part
    }
    return java.io.File(base, parts.joinToString("/")).path
}

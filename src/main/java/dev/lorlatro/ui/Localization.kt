package dev.lorlatro.ui

import bunny.MenuLocalization
import java.text.Normalizer

/** Texto localizado de [key]; lê [UiLocalization.language] para redesenhar quando o idioma muda. */
fun tr(key: String, vararg args: Any?): String {
    UiLocalization.language
    return MenuLocalization.text(key, *args)
}

/** Texto normalizado para busca: minúsculas, sem acentos, espaços simples. */
fun searchText(s: String): String =
    Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD)
        .replace(Regex("\\p{Mn}+"), "")
        .trim()
        .replace(Regex("\\s+"), " ")

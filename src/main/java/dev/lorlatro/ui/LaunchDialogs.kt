/*
 * Shows two Compose dialogs: one explaining why the game can't launch, and one for choosing the UI
 * language from a fixed list. GameBlockedDialog takes its title and message keys from the given
 * status and adds a store button only for a missing install. LanguageConfirmDialog reads the
 * current language from UiLocalization on each composition. Its buttons apply a language on tap,
 * and its confirm step applies the language again before calling onConfirm.
 */
package dev.lorlatro.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import dev.lorlatro.game.Eligibility

/**
 * Tells the user why the game cannot be launched; offers the store page when it is not installed.
 */
@Composable
fun GameBlockedDialog(status: Eligibility.Status, onDismiss: () -> Unit) {
    val context = LocalContext.current
    PixelDialog(tr(status.titleKey), onDismiss) {
        PixelText(tr(status.messageKey), Ts.body, Bl.textFaint)
        Row(Modifier.fillMaxWidth().padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PixelButton(tr("Close"), onDismiss, Modifier.weight(1f))
            // Only NOT_INSTALLED gets the store button; every other status offers Close alone.
            if (status == Eligibility.Status.NOT_INSTALLED) {
                // The store page opens before the dialog is dismissed; keying remember on context
                // and onDismiss rebuilds the lambda only when either changes.
                PixelButton(tr("OpenPlayStore"), remember(context, onDismiss) {
                    { Eligibility.openStore(context); onDismiss() }
                }, Modifier.weight(1f))
            }
        }
    }
}

/**
 * Each pair is a locale code and that language's own name; list order sets button order, two per
 * row.
 */
val LanguageNames = listOf(
    "pt-BR" to "Português (Brasil)",
    "en" to "English",
    "ru" to "Русский",
    "es" to "Español",
    "zh" to "简体中文",
    "vi" to "Tiếng Việt",
    "th" to "ไทย",
)

/**
 * Lets the user pick a UI language; confirming (or dismissing) applies the selection and calls [onConfirm].
 */
@Composable
fun LanguageConfirmDialog(onConfirm: () -> Unit) {
    val context = LocalContext.current
    val selected = UiLocalization.language
    // The lambda captures the language read in this composition and is keyed on it, so a new pick
    // yields a new lambda.
    val confirm = remember(context, selected, onConfirm) {
        {
            UiLocalization.select(context, selected)
            onConfirm()
        }
    }
    // confirm also goes in the slot GameBlockedDialog fills with onDismiss, so closing the dialog
    // applies the selection too.
    PixelDialog(tr("Language"), confirm) {
        PixelText(tr("LanguageConfirmDescription"), Ts.small, Bl.textFaint)
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Two languages per row; a lone last entry is padded with a spacer.
            LanguageNames.chunked(2).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    row.forEach { (code, name) ->
                        val active = code == selected
                        PixelButton(
                            text = name,
                            onClick = remember(context, code) { { UiLocalization.select(context, code) } },
                            modifier = Modifier.weight(1f),
                            fill = if (active) Bl.buttonPressed else Bl.button,
                            textColor = if (active) Bl.pressedText else Bl.text,
                            size = Ts.body,
                        )
                    }
                    // The seven entries chunk into rows of 2, 2, 2 and 1; the spacer keeps the
                    // last single button at half width.
                    if (row.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }
        Spacer(Modifier.height(2.dp))
        PixelButton(tr("Confirm"), confirm, Modifier.fillMaxWidth())
    }
}

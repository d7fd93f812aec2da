/*
 * Mirrors the language choice and language code from MenuLocalization into Compose state, so
 * composables that read them recompose on change. Until initialize runs, they hold an empty choice
 * and "en".
 */
package dev.lorlatro.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import bunny.MenuLocalization

object UiLocalization {
    var choice by mutableStateOf("")
        private set

    var language by mutableStateOf("en")
        private set

    fun initialize(context: Context) {
        MenuLocalization.initialize(context)
        choice = MenuLocalization.choice()
        language = MenuLocalization.language()
    }

    fun select(context: Context, selected: String) {
        // If the save fails, both values keep their previous state and the user only sees a short
        // toast.
        if (MenuLocalization.select(context, selected)) {
            choice = MenuLocalization.choice()
            language = MenuLocalization.language()
        } else {
            Toast.makeText(
                context,
                tr("LanguageSaveFailed"),
                Toast.LENGTH_SHORT,
            ).show()
        }
    }
}

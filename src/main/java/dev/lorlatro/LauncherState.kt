package dev.lorlatro

import androidx.lifecycle.ViewModel
import dev.lorlatro.ui.Shell

/** Segura o [Shell] enquanto o ViewModel existir e o fecha em [onCleared]. */
internal class LauncherState(val shell: Shell) : ViewModel() {
    /**
     * The shell outlives configuration changes and is closed only when the ViewModel is cleared.
     */
    override fun onCleared() {
        shell.close()
    }
}

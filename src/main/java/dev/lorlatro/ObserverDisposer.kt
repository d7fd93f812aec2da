package dev.lorlatro

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** Desregistra o observer do lifecycle quando o efeito sai de escopo. */
class ObserverDisposer(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Removing the observer here stops lifecycle events from reaching it after the effect leaves
     * composition.
     */
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}

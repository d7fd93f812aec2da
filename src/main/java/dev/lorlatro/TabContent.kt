package dev.lorlatro

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import dev.lorlatro.ui.ConfigTab
import dev.lorlatro.ui.ExplorarTab
import dev.lorlatro.ui.InicioTab
import dev.lorlatro.ui.PacotesTab
import dev.lorlatro.ui.Prefs
import dev.lorlatro.ui.Shell

/**
 * O corpo da aba selecionada. Os callbacks passados a cada aba ficam lembrados
 * no [Composer] e só são recriados quando o estado ou o [Prefs] capturado muda.
 */
internal class TabContent(
    private val shell: Shell,
    private val openModState: MutableState<String?>,
    private val prefs: Prefs,
    private val tabState: MutableState<Tab>,
    private val immersiveState: MutableState<Boolean>,
    private val sceneryChoiceState: MutableState<String>,
    private val themeEffectsState: MutableState<Boolean>,
) : (Composer, Int) -> Unit {

    /** Decide qual aba renderizar com base em [tabState]. */
    override fun invoke(composer: Composer, changed: Int) {
        sourceInformation(composer, "C:LauncherActivity.kt#j7948w")
        // When the low two bits equal 2, no parameter changed. Only then, and only while the
        // composer is skipping, is the body skipped.
        if (changed and 3 != 2 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    2108348800,
                    changed,
                    -1,
                    "dev.lorlatro.LauncherScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (LauncherActivity.kt:230)"
                )
            }
            // Each tab has its own replace group, so switching tabs throws away the previous tab's
            // remembered callbacks instead of reusing them by slot position.
            when (tabState.value) {
                Tab.INICIO -> {
                    composer.startReplaceGroup(371987252)
                    sourceInformation(composer, "231@10728L20,231@10750L16,231@10702L64")
                    composer.startReplaceGroup(371988040)
                    sourceInformation(composer, "CC(remember):LauncherActivity.kt#9igjgp")
                    // onImmersive only captures immersiveState, a constructor field. It is created
                    // on the first composition of this group and reused after that, with no key.
                    val cachedImmersive = composer.rememberedValue()
                    val onImmersive: (() -> Unit)
                    if (cachedImmersive == Composer.Companion.Empty) {
                        val created = { immersiveState.value = true }
                        composer.updateRememberedValue(created)
                        onImmersive = created
                    } else {
                        onImmersive = cachedImmersive as () -> Unit
                    }
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(371988740)
                    sourceInformation(composer, "CC(remember):LauncherActivity.kt#9igjgp")
                    // The lambda is rebuilt only when openModState is a different object.
                    // Otherwise the remembered one is passed, so InicioTab gets the same callback
                    // instance.
                    val openModChanged = composer.changed(openModState)
                    val cachedOpenMod = composer.rememberedValue()
                    val onOpenMod =
                        if (!openModChanged && cachedOpenMod != Composer.Companion.Empty) {
                            cachedOpenMod as (String) -> Unit
                        } else {
                            val created = { mod: String ->
                                openModState.value = mod
                            }
                            composer.updateRememberedValue(created)
                            created
                        }
                    composer.endReplaceGroup()
                    InicioTab(shell, onImmersive, onOpenMod, composer, 48, 0)
                    composer.endReplaceGroup()
                }
                Tab.EXPLORAR -> {
                    composer.startReplaceGroup(371990839)
                    sourceInformation(composer, "232@10834L16,232@10815L35")
                    composer.startReplaceGroup(371991428)
                    sourceInformation(composer, "CC(remember):LauncherActivity.kt#9igjgp")
                    // This uses the same keyed remember as the Home branch, but under its own
                    // group.
                    val openModChanged = composer.changed(openModState)
                    val cachedOpenMod = composer.rememberedValue()
                    val onOpenMod =
                        if (!openModChanged && cachedOpenMod != Composer.Companion.Empty) {
                            cachedOpenMod as (String) -> Unit
                        } else {
                            val created = { mod: String ->
                                openModState.value = mod
                            }
                            composer.updateRememberedValue(created)
                            created
                        }
                    composer.endReplaceGroup()
                    ExplorarTab(shell, onOpenMod, composer, 0)
                    composer.endReplaceGroup()
                }
                Tab.PACOTES -> {
                    composer.startReplaceGroup(371993494)
                    sourceInformation(composer, "233@10916L16,233@10898L34")
                    composer.startReplaceGroup(371994052)
                    sourceInformation(composer, "CC(remember):LauncherActivity.kt#9igjgp")
                    // This uses the same keyed remember as the Home branch, but under its own
                    // group.
                    val openModChanged = composer.changed(openModState)
                    val cachedOpenMod = composer.rememberedValue()
                    val onOpenMod =
                        if (!openModChanged && cachedOpenMod != Composer.Companion.Empty) {
                            cachedOpenMod as (String) -> Unit
                        } else {
                            val created = { mod: String ->
                                openModState.value = mod
                            }
                            composer.updateRememberedValue(created)
                            created
                        }
                    composer.endReplaceGroup()
                    PacotesTab(shell, onOpenMod, composer, 0)
                    composer.endReplaceGroup()
                }
                Tab.CONFIG -> {
                    composer.startReplaceGroup(371996642)
                    sourceInformation(composer, "236@11096L157,241@11373L161,234@10979L590")
                    // Reading the state here subscribes this scope to it, so ConfigTab recomposes
                    // when the scenery choice changes.
                    val sceneryChoice = sceneryChoiceState.value
                    composer.startReplaceGroup(371999953)
                    sourceInformation(composer, "CC(remember):LauncherActivity.kt#9igjgp")
                    // The key is the identity of prefs, not equality. A different Prefs object
                    // rebuilds the callback so writes never go to the old one.
                    val sceneryPrefsChanged = composer.changedInstance(prefs)
                    val cachedOnScenery = composer.rememberedValue()
                    val onScenery =
                        if (!sceneryPrefsChanged && cachedOnScenery != Composer.Companion.Empty) {
                            cachedOnScenery as (String) -> Unit
                        } else {
                            // This updates the in-memory state and the persisted pref together, so
                            // the two stay in step.
                            val created = { id: String ->
                                sceneryChoiceState.value = id
                                prefs.scenery = id
                            }
                            composer.updateRememberedValue(created)
                            created
                        }
                    composer.endReplaceGroup()
                    // Read here for the same reason as sceneryChoice: a change recomposes this
                    // branch.
                    val themeEffects = themeEffectsState.value
                    composer.startReplaceGroup(372008821)
                    sourceInformation(composer, "CC(remember):LauncherActivity.kt#9igjgp")
                    // This is keyed on prefs identity for the same reason as onScenery.
                    val effectsPrefsChanged = composer.changedInstance(prefs)
                    val cachedOnThemeEffects = composer.rememberedValue()
                    val onThemeEffects =
                        if (!effectsPrefsChanged && cachedOnThemeEffects != Composer.Companion.Empty) {
                            cachedOnThemeEffects as (Boolean) -> Unit
                        } else {
                            val created = { enabled: Boolean ->
                                themeEffectsState.value = enabled
                                prefs.themeEffects = enabled
                            }
                            composer.updateRememberedValue(created)
                            created
                        }
                    composer.endReplaceGroup()
                    ConfigTab(
                        shell,
                        sceneryChoice,
                        onScenery,
                        themeEffects,
                        onThemeEffects,
                        composer,
                        0
                    )
                    composer.endReplaceGroup()
                }
            }
            // The trace end is guarded by the same check as the start, so the trace events stay
            // paired.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing below runs, and the previously composed content stays in place.
            composer.skipToGroupEnd()
        }
    }
}

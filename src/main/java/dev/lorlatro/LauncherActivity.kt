/*
 * Hosts the launcher's single Compose screen. The activity takes a Shell from a view model and
 * hands it to LauncherScreen. LauncherScreen keeps the tab, open-mod, immersive and theme state,
 * and draws the scenery, the current tab or mod page, a bottom nav bar and dialogs. A frame clock
 * drives the scenery and card effects while the lifecycle is at least STARTED, and every resume
 * asks the shell to rescan and refresh its remote data. The play button checks Eligibility first
 * and either starts GameActivity or shows a blocked dialog.
 */
package dev.lorlatro

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import dev.lorlatro.game.Eligibility
import dev.lorlatro.ui.Biome
import dev.lorlatro.ui.Bl
import dev.lorlatro.ui.CardFx
import dev.lorlatro.ui.ConfigTab
import dev.lorlatro.ui.ExplorarTab
import dev.lorlatro.ui.GameBlockedDialog
import dev.lorlatro.ui.InicioTab
import dev.lorlatro.ui.LanguageConfirmDialog
import dev.lorlatro.ui.LocalRemoteFiles
import dev.lorlatro.ui.LocalRemoteMedia
import dev.lorlatro.ui.LocalThemeFx
import dev.lorlatro.ui.ModBackdrop
import dev.lorlatro.ui.ModDetail
import dev.lorlatro.ui.ModUpdatesDialog
import dev.lorlatro.ui.PacotesTab
import dev.lorlatro.ui.PixelCorner
import dev.lorlatro.ui.PixelIcon
import dev.lorlatro.ui.PixelText
import dev.lorlatro.ui.Prefs
import dev.lorlatro.ui.Scenery
import dev.lorlatro.ui.Shell
import dev.lorlatro.ui.Ts
import dev.lorlatro.ui.ThemeFx
import dev.lorlatro.ui.UiLocalization
import dev.lorlatro.ui.cardFx
import dev.lorlatro.ui.mix
import dev.lorlatro.ui.pixelDisk
import dev.lorlatro.ui.pixelPanel
import dev.lorlatro.ui.tr
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay

/** A tela do launcher; o [Shell] vem do [LauncherState] e sobrevive à recriação da activity. */
class LauncherActivity : ComponentActivity() {
    /**
     * The factory passes the application context rather than the activity, because the
     * LauncherState and its Shell outlive each activity instance across recreation.
     */
    private val state: LauncherState by viewModels {
        viewModelFactory { initializer { LauncherState(Shell(applicationContext)) } }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent, so it has finished by the time the first composition calls tr().
        UiLocalization.initialize(this)
        setContent { LauncherScreen(state.shell) }
    }
}

@Composable
private fun LauncherScreen(shell: Shell) {
    val ctx = LocalContext.current
    val prefs = remember { Prefs(ctx) }
    // Tab and open mod id use rememberSaveable and come back after recreation. blocked and
    // askLanguage use plain remember, so a blocked dialog is lost on recreation, while the
    // language prompt is re-read from prefs and keeps returning until it is confirmed.
    val tab = rememberSaveable { mutableStateOf(Tab.INICIO) }
    val blocked = remember { mutableStateOf<Eligibility.Status?>(null) }
    val askLanguage = remember { mutableStateOf(!prefs.launchedBefore) }
    val openMod = rememberSaveable { mutableStateOf<String?>(null) }
    val tabStates = rememberSaveableStateHolder()
    val sceneryPref = remember { mutableStateOf(prefs.scenery) }
    // The resolved biome is kept as its ordinal so it can be saved. Keyed on the pref value, the
    // saved ordinal is restored after recreation, and resolveScenery runs again only when the pref
    // itself changes.
    val biome = Biome.entries[rememberSaveable(sceneryPref.value) {
        prefs.resolveScenery(sceneryPref.value).ordinal
    }]
    // remember is used as a once-per-change side effect. It assigns Bl.palette during composition
    // whenever biome changes, before the children below are composed.
    remember(biome) { Bl.palette = biome.palette }
    val themeEffects = remember { mutableStateOf(prefs.themeEffects) }
    val immersive = remember { mutableStateOf(false) }
    // Immersive mode is only offered by InicioTab, so switching tabs or opening a mod turns it off
    // rather than leaving the overlay over other content.
    LaunchedEffect(tab.value, openMod.value) {
        if (tab.value != Tab.INICIO || openMod.value != null) immersive.value = false
    }
    BackHandler(openMod.value != null) { openMod.value = null }
    // This handler is composed after the mod handler, so when both are enabled it takes the back
    // press first.
    BackHandler(immersive.value) { immersive.value = false }
    val fxTime = remember { mutableFloatStateOf(0f) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the effects toggle, so t0 resets and time restarts at zero each time effects are
    // switched. repeatOnLifecycle suspends the loop below STARTED without resetting t0, so time
    // jumps ahead by the stopped interval on return. Example: a frame 1500 ms after t0 stores
    // 1.5f. With effects off, one frame is stored and the loop then waits until it is cancelled.
    LaunchedEffect(themeEffects.value, lifecycle) {
        val t0 = SystemClock.uptimeMillis()
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (true) {
                val frame = withFrameNanos { SystemClock.uptimeMillis() - t0 }
                fxTime.floatValue = frame / 1000f
                if (!themeEffects.value) awaitCancellation()
            }
        }
    }
    // Rebuilt only when biome or the toggle changes. time is the same state object each rebuild,
    // so readers see per-frame updates without a new ThemeFx.
    val fx = remember(biome, themeEffects.value) {
        ThemeFx(card = if (themeEffects.value) cardFx(biome) else CardFx.NONE, time = fxTime)
    }

    // Registered once per lifecycle object. Every ON_RESUME, the first one included, calls rescan
    // before refreshRemote.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                shell.rescan()
                shell.refreshRemote()
            }
        }
        lifecycle.addObserver(observer)
        ObserverDisposer(lifecycle, observer)
    }

    // The scenery camera moves one stage per tab, and half a stage further when a mod page is open
    val ordinal = tab.value.ordinal * 240f + if (openMod.value != null) 120f else 0f
    // Worked example: a tab with ordinal 2 and a mod open gives 2 × 240 + 120 = 600, and the
    // camera eases to it over 1400 ms from wherever it currently is.
    val pan = animateFloatAsState(ordinal, tween(1400, easing = FastOutSlowInEasing), label = "camera")
    // Runs from 0 to 1. It lifts and fades the content box and drops the nav bar by the same
    // fraction.
    val slide = animateFloatAsState(
        if (immersive.value) 1f else 0f,
        tween(450, easing = FastOutSlowInEasing),
        label = "immersive",
    )
    // Remembering the method references per shell gives the composition locals stable values, so
    // their readers are not invalidated on every recomposition of this screen.
    val locateRemote = remember(shell) { shell::requestRemoteFiles }
    val remoteMedia = remember(shell) { shell::mediaEntry }
    CompositionLocalProvider(
        LocalThemeFx provides fx,
        LocalRemoteFiles provides locateRemote,
        LocalRemoteMedia provides remoteMedia,
    ) {
    Box(Modifier.fillMaxSize()) {
        // Passing the animated values as property references means they are read inside Scenery,
        // not here, so each animation frame does not recompose LauncherScreen.
        Scenery(biome, pan::value, fxTime::floatValue, Modifier.fillMaxSize(), themeEffects.value)
        // shell.entry can yield null for an id that no longer resolves, and then no backdrop is
        // drawn. key(uid) gives each mod a fresh backdrop with its own remembered state.
        openMod.value?.let { shell.entry(it) }?.let { entry ->
            key(entry.uid) { ModBackdrop(entry, shell.catalog, Modifier.fillMaxSize()) }
        }
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .graphicsLayer {
                        // At slide 1 the box is moved up by its full height and is fully
                        // transparent.
                        translationY = -size.height * slide.value
                        alpha = 1f - slide.value
                    },
                contentAlignment = Alignment.TopCenter,
            ) {
                Box(Modifier.widthIn(max = 560.dp).fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    // Looked up again here. If the id does not resolve, the tabs are shown even
                    // though openMod still holds it.
                    val detailed = openMod.value?.let { shell.entry(it) }
                    if (detailed != null) {
                        ModDetail(entry = detailed, shell = shell, onBack = { openMod.value = null })
                    } else {
                        // Keyed by tab name, so each tab's saveable state, such as scroll
                        // position, is kept while another tab is shown.
                        tabStates.SaveableStateProvider(tab.value.name) {
                            when (tab.value) {
                                Tab.INICIO -> InicioTab(
                                    shell = shell,
                                    onImmerse = { immersive.value = true },
                                    onOpenMod = { openMod.value = it },
                                )
                                Tab.EXPLORAR -> ExplorarTab(shell) { openMod.value = it }
                                Tab.PACOTES -> PacotesTab(shell) { openMod.value = it }
                                // The callbacks update the in-memory state and the persisted pref
                                // together, so the two stay in step.
                                Tab.CONFIG -> ConfigTab(
                                    shell,
                                    sceneryPref.value,
                                    { id -> sceneryPref.value = id; prefs.scenery = id },
                                    themeEffects.value,
                                    { enabled -> themeEffects.value = enabled; prefs.themeEffects = enabled },
                                )
                            }
                        }
                    }
                }
            }
            // Moves the nav bar down by its own height as slide goes to 1, mirroring the content
            // lifting above.
            Box(Modifier.graphicsLayer { translationY = size.height * slide.value }) {
                // Selecting a tab also closes any open mod, which drops the camera's extra half
                // stage.
                NavBar(tab.value, { tab.value = it; openMod.value = null }) {
                    // Checked on every press, so a status change since the last press is picked
                    // up.
                    val status = Eligibility.check(ctx)
                    if (status == Eligibility.Status.OK) ctx.startActivity(Intent(ctx, GameActivity::class.java))
                    else blocked.value = status
                }
            }
        }
        // Composed after the column, so it sits above it and receives the drag gestures.
        if (immersive.value) ImmersiveOverlay(onRestore = { immersive.value = false })
        ModUpdatesDialog(shell)
        blocked.value?.let { GameBlockedDialog(it) { blocked.value = null } }
        if (askLanguage.value) LanguageConfirmDialog {
            // launchedBefore is written only on confirmation, so dismissing by any other path
            // leaves the prompt to return on the next launch.
            prefs.launchedBefore = true
            askLanguage.value = false
        }
    }
    }
}

@Composable
private fun ImmersiveOverlay(onRestore: () -> Unit) {
    val density = LocalDensity.current
    // Converted to pixels once per composition. For example, at a density of 2.75, 64 dp is 176
    // px.
    val threshold = with(density) { 64.dp.toPx() }
    val showHint = remember { mutableStateOf(true) }
    // Runs once each time the overlay enters composition: the hint stays for 2.5 s and then fades
    // out over 600 ms.
    LaunchedEffect(Unit) {
        delay(2500)
        showHint.value = false
    }
    val hintAlpha = animateFloatAsState(
        if (showHint.value) 1f else 0f,
        tween(600),
        label = "hint",
    )
    Box(
        Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // A downward pull longer than the threshold leaves immersive mode
                var drag = 0f
                // Deltas are summed with their sign, so an upward drag in the same gesture takes
                // the pull back toward zero. Each new gesture restarts the sum.
                detectVerticalDragGestures(
                    onDragStart = { drag = 0f },
                    onVerticalDrag = { change, delta ->
                        change.consume()
                        drag += delta
                        if (drag > threshold) onRestore()
                    },
                )
            },
    ) {
        PixelText(
            text = tr("SwipeDownToReturn"),
            size = Ts.small,
            color = Bl.textDim,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 24.dp)
                .graphicsLayer { alpha = hintAlpha.value },
        )
    }
}

@Composable
private fun NavBar(current: Tab, onSelect: (Tab) -> Unit, onStart: () -> Unit) {
    // The 112 dp box is 24 dp taller than the 88 dp row at its bottom. The 86 dp play button is
    // pinned to the top, so it rises above the bar and overlaps the row.
    Box(Modifier.fillMaxWidth().height(112.dp)) {
        Row(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(88.dp)
                .drawBehind {
                    // Painted from top to bottom: a 4 dp outline strip, the fill, a 2 dp lighter
                    // line under the strip, a darker band over the lower 38 %, and a 2 dp line
                    // just above that band. drawBehind comes before navigationBarsPadding, so the
                    // paint also covers the inset area.
                    val px = 2.dp.toPx()
                    val fill = Bl.gamePanel
                    drawRect(Bl.outline, size = Size(size.width, px * 2))
                    drawRect(fill, Offset(0f, px * 2), Size(size.width, size.height))
                    drawRect(fill.mix(Color.White, 0.18f), Offset(0f, px * 2), Size(size.width, px))
                    drawRect(
                        fill.mix(Bl.night, 0.22f),
                        Offset(0f, size.height * 0.62f),
                        Size(size.width, size.height * 0.38f),
                    )
                    drawRect(
                        fill.mix(Bl.night, 0.12f),
                        Offset(0f, size.height * 0.62f - px),
                        Size(size.width, px),
                    )
                }
                .navigationBarsPadding(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TabButton(Tab.INICIO, current, onSelect)
            TabButton(Tab.EXPLORAR, current, onSelect)
            // Leaves a 92 dp gap in the middle of the row under the 86 dp play button.
            Spacer(Modifier.width(92.dp))
            TabButton(Tab.PACOTES, current, onSelect)
            TabButton(Tab.CONFIG, current, onSelect)
        }
        PlayButton(onStart, Modifier.align(Alignment.TopCenter))
    }
}

@Composable
private fun PlayButton(onStart: () -> Unit, modifier: Modifier = Modifier) {
    // The same interaction source feeds the clickable and the pressed flag. With indication off,
    // the pressed look comes only from the colour swap and the icon offset.
    val source = remember { MutableInteractionSource() }
    val pressed = source.collectIsPressedAsState().value
    val fill = if (pressed) Bl.buttonPressed else Bl.titleFill
    // The disk image is rebuilt only when its colours change. A diameter of 86 fills the 86 dp
    // box.
    val brush = remember(fill, pressed) {
        pixelDisk(
            diameter = 86,
            outline = if (pressed) Bl.pressedBorder else Bl.outline,
            fill = fill,
            light = fill.mix(Color.White, 0.3f),
            dark = fill.mix(Bl.night, 0.45f),
        )
    }
    Box(
        modifier
            .size(86.dp)
            .clip(CircleShape)
            .clickable(interactionSource = source, indication = null, onClick = onStart),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            brush,
            contentDescription = tr("Play"),
            modifier = Modifier.size(86.dp),
            filterQuality = FilterQuality.None,
        )
        // The icon sits 2 dp lower while pressed, so the button appears to sink.
        PixelIcon(R.drawable.ic_start, 44.dp, Modifier.offset(3.dp, if (pressed) 3.dp else 1.dp))
    }
}

@Composable
private fun TabButton(tab: Tab, current: Tab, onSelect: (Tab) -> Unit) {
    val selected = tab == current
    val source = remember { MutableInteractionSource() }
    val pressed = source.collectIsPressedAsState().value
    // The selected slot rises 5 dp over 180 ms and settles back when it is deselected.
    val rise = animateFloatAsState(if (selected) -5f else 0f, tween(180), label = "slot")
    Column(
        Modifier
            .clickable(interactionSource = source, indication = null) { onSelect(tab) }
            .padding(horizontal = 2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        val slot = if (selected) Bl.slotGold else Bl.select
        Box(
            Modifier
                .offset(y = rise.value.dp)
                .size(54.dp, 46.dp)
                .pixelPanel(
                    slot,
                    outline = if (pressed) Bl.pressedBorder
                    else if (selected) Bl.slotGoldOutline else Bl.outline,
                    corner = PixelCorner.LARGE,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The icon is dimmed to 0.85 only when the tab is neither selected nor pressed, the
            // same condition that dims the label below.
            PixelIcon(tab.icon, if (selected) 32.dp else 28.dp, alpha = if (!selected && !pressed) 0.85f else 1f)
        }
        PixelText(tr(tab.label), size = Ts.small,
            color = if (!selected && !pressed) Bl.textDim else Bl.pressedText,
            modifier = Modifier.padding(top = 3.dp))
    }
}

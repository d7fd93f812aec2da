/*
 * Wraps content in a pull-to-refresh box that asks the shell for a forced remote refresh, and
 * overlays a status pill that slides in as the user pulls. Whether a refresh is running is read
 * from shell.remoteStatus. While it runs, both the pull gesture and the accessibility action are
 * withdrawn. The pill's text shows progress counts when they are known, then a loading message,
 * then whether the pull has reached the release point.
 */
package dev.lorlatro.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.pullToRefresh
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import dev.lorlatro.R

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StorePullToRefresh(
    shell: Shell,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    val state = rememberPullToRefreshState()
    val loading = shell.remoteStatus == RemoteStatus.Loading
    // Shared by the gesture and the accessibility action, so both start the same forced refresh.
    val triggerRefresh = { shell.refreshRemote(force = true) }

    Box(
        modifier
            .clipToBounds()
            .pullToRefresh(
                isRefreshing = loading,
                state = state,
                enabled = !loading,
                onRefresh = triggerRefresh,
            )
            .semantics {
                // Offering no action while loading keeps screen-reader users from queuing a second
                // refresh, as the disabled gesture does for touch.
                customActions = if (loading) {
                    emptyList()
                } else {
                    listOf(
                        CustomAccessibilityAction(tr("RefreshStore")) {
                            triggerRefresh()
                            // True tells the accessibility service the action was handled.
                            true
                        },
                    )
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // Content is drawn first so the pill overlays it.
        content()
        val fraction = state.distanceFraction
        // The pill exists only while pulling or loading; at rest with no refresh it is not
        // composed.
        if (fraction > 0f || loading) {
            Row(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 8.dp)
                    .graphicsLayer {
                        alpha = fraction.coerceIn(0f, 1f)
                        // Slides the pill down from above its slot: at fraction 0.5 with a 40 px
                        // pill it sits 20 px up and half transparent, and at 1 it is in place.
                        translationY = (fraction.coerceIn(0f, 1f) - 1f) * size.height
                    }
                    .pixelPanel(Bl.select)
                    .padding(horizontal = 12.dp, vertical = 8.dp)
                    .semantics { liveRegion = LiveRegionMode.Polite },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (loading) StoreLoadingIcon()
                else PixelIcon(
                    R.drawable.ic_refresh,
                    24.dp,
                    Modifier.rotate(fraction.coerceIn(0f, 1f) * 180f),
                )
                val progress = shell.remoteProgress
                PixelText(
                    when {
                        // Counts are shown only for a positive total; otherwise the generic
                        // loading text is used.
                        loading && progress != null && progress.total > 0 -> tr(
                            "RefreshingStoreProgress",
                            progress.completed,
                            progress.total,
                        )
                        loading -> tr("RefreshingStore")
                        // A fraction of 1 or more means the pull has passed the threshold, so
                        // letting go triggers onRefresh.
                        fraction >= 1f -> tr("ReleaseToRefresh")
                        else -> tr("PullToRefresh")
                    },
                    size = Ts.small,
                    color = Bl.text,
                )
            }
        }
    }
}

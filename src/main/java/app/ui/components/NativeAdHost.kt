/*
 * Hosts a view-based banner inside Compose and reports it to the caller once it is shown. The
 * factory creates the banner, stores it in state and wires its dismiss and failure callbacks to a
 * flag that removes the host. Layout callbacks track whether it has a nonzero size. A keyed effect
 * calls onReady once the banner exists, has size and the lifecycle is resumed.
 */
package app.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import ads.core.BannerContainer
import app.model.AdDisplayConfig
import app.ui.theme.AppTheme

@Composable
internal fun NativeAdHost(
    onReady: (BannerContainer) -> Unit,
    modifier: Modifier = Modifier,
    minHeight: Dp = 96.dp,
    topPadding: Dp = 0.dp,
    onDismiss: () -> Unit = {},
    onRelease: (BannerContainer) -> Unit = {},
    onFailure: (BannerContainer) -> Unit = {}
) {
    // Once the banner's dismiss or failure callback sets this, the early return drops the
    // AndroidView from composition, and that removal runs onRelease.
    val dismissed = remember { mutableStateOf(false) }
    if (dismissed.value) return

    val bannerRef = remember { mutableStateOf<BannerContainer?>(null) }
    val isVisible = remember { mutableStateOf(false) }
    // Limits onReady to one call per host instance, even when visibility or lifecycle later change
    // again.
    val notified = remember { mutableStateOf(false) }

    val appearance = NativeAdAppearance(AppTheme.colors, AppTheme.type, AppTheme.dimens)

    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycleState by lifecycleOwner.lifecycle.currentStateFlow.collectAsState()

    // These let the long-lived factory and effect call the lambdas from the latest recomposition
    // rather than those captured at first composition.
    val currentOnReady = rememberUpdatedState(onReady)
    val currentOnDismiss = rememberUpdatedState(onDismiss)
    val currentOnRelease = rememberUpdatedState(onRelease)
    val currentOnFailure = rememberUpdatedState(onFailure)

    // Report the banner once, when it is laid out with a size and the lifecycle is resumed
    LaunchedEffect(bannerRef.value, isVisible.value, lifecycleState) {
        val b = bannerRef.value ?: return@LaunchedEffect
        // Any failed condition just returns, and a later change of any key reruns the whole check.
        if (notified.value || !isVisible.value || !lifecycleState.isAtLeast(Lifecycle.State.RESUMED) || b.released) return@LaunchedEffect
        // Set before calling out so a recomposition caused inside onReady cannot report the same
        // banner twice.
        notified.value = true
        currentOnReady.value(b)
    }

    val contentModifier = modifier
        .padding(top = topPadding, bottom = if (topPadding > 0.dp) AdDisplayConfig.adSafeGapDp.dp else 0.dp)
        .fillMaxWidth()
        .heightIn(min = minHeight)
        .onGloballyPositioned { c ->
            val b = c.boundsInWindow()
            // A zero width or height, such as a collapsed layout, counts as not visible.
            isVisible.value = b.width > 0f && b.height > 0f
        }

    AndroidView(
        factory = { ctx ->
            BannerContainer(ctx).also { banner ->
                banner.nativeAdAppearance = appearance
                banner.onDismiss = {
                    dismissed.value = true
                    currentOnDismiss.value()
                }
                banner.onFailure = {
                    dismissed.value = true
                    currentOnFailure.value(banner)
                }
                // Writing this state restarts the effect keyed on bannerRef, so readiness is first
                // checked once the banner exists.
                bannerRef.value = banner
            }
        },
        modifier = contentModifier,
        onRelease = { banner ->
            currentOnRelease.value(banner)
            banner.release()
        },
        update = { it.nativeAdAppearance = appearance }
    )
}

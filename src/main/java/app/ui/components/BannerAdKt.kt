/*
 * Shows a banner in a tab. TabBannerAd builds a BannerViewModel from the app container and reads
 * its state. It then places either an SDK-backed host view or a house-ad strip inside a centred,
 * full-width frame. In the Ad state the banner stays hidden until the slot's refresh interval has
 * passed. BannerSdkHost wraps an AdContainerView in an AndroidView and hands it to onReady only
 * after layout, and only while it is not released. On removal it reports the host through
 * onHostDisposed before releasing it, and each host callback feeds back into the view model.
 */
package app.ui.components

import android.view.View
import ads.reward.AdContainerView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import app.config.LocalAppContainer
import app.model.AdDisplayChecker
import app.model.AssetItem
import app.model.Spacing
import kotlinx.coroutines.delay

@Composable
fun TabBannerAd(
    onOpenHouseAd: (AssetItem.House) -> Unit,
    modifier: Modifier = Modifier,
) {
    // In preview or inspection mode nothing is drawn, so neither the view model nor the SDK view
    // is created there.
    if (LocalInspectionMode.current) return
    val container = LocalAppContainer.current
    val viewModel: BannerViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
                // The factory ignores modelClass and extras, so the unchecked cast holds only when
                // BannerViewModel is the requested type.
                return BannerViewModel(container) as T
            }
        },
    )
    // A None state returns before the frame, so the banner takes up no space.
    if (viewModel.state == AssetItem.None) return

    val adSlot = (viewModel.state as? AssetItem.Ad)?.unit
    // A House state has no slot and starts visible, while an Ad state starts hidden until the
    // effect below sets visible.
    val initiallyVisible = adSlot == null
    val slotKey = adSlot?.id
    // An ad slot is shown only once its interval has elapsed.
    var visible by remember(slotKey) { mutableStateOf(initiallyVisible) }
    // The state and this effect are both keyed on the slot id, so a new slot resets visibility and
    // restarts the wait. For example, 30000 ms keeps the banner hidden for 30 seconds, and 0 or a
    // negative value shows it at once.
    LaunchedEffect(slotKey) {
        val slot = adSlot ?: return@LaunchedEffect
        val delayMs = AdDisplayChecker.getRefreshIntervalMillis(slot)
        if (delayMs > 0) delay(delayMs)
        visible = true
    }
    if (!visible) return

    BannerAdFrame(modifier = modifier) {
        when (viewModel.state) {
            is AssetItem.Ad -> BannerSdkHost(
                onReady = { viewModel.onHostReady(it) },
                onDismiss = { viewModel.onHostDismiss() },
                onHostDisposed = { viewModel.onHostDisposed(it) },
                onSizeRejected = { viewModel.onHostSizeRejected(it) },
            )

            AssetItem.House -> HouseAdStrip(onOpenHouseAd = onOpenHouseAd)

            AssetItem.None -> Unit
        }
    }
}

@Composable
fun BannerSdkHost(
    onReady: (AdContainerView) -> Unit,
    onDismiss: () -> Unit = {},
    onHostDisposed: (AdContainerView) -> Unit = {},
    onSizeRejected: (AdContainerView) -> Unit = {},
) {
    val density = LocalDensity.current
    // The spacing is rounded to whole pixels because the view constructor takes an Int.
    val spacingPx = with(density) { BannerHostSpacing.roundToPx() }
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // A change in available width or spacing pixels discards the current view, which runs
        // onRelease, and builds a fresh host.
        key(maxWidth, spacingPx) {
            AndroidView(
                factory = { context ->
                    AdContainerView(context, spacingPx).also { host ->
                        host.onDismiss = onDismiss
                        host.onSizeRejected = { onSizeRejected(host) }
                        // A host that is laid out with no pending layout request already has its
                        // final size, so onReady can run immediately.
                        if (host.isLaidOut && !host.isLayoutRequested) {
                            if (!host.released) onReady(host)
                        } else {
                            // Wait for the first layout pass before handing the host out.
                            host.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                                override fun onLayoutChange(
                                    view: View,
                                    left: Int,
                                    top: Int,
                                    right: Int,
                                    bottom: Int,
                                    oldLeft: Int,
                                    oldTop: Int,
                                    oldRight: Int,
                                    oldBottom: Int,
                                ) {
                                    // The listener removes itself first, so later layout passes do
                                    // not call onReady again for this host.
                                    view.removeOnLayoutChangeListener(this)
                                    if (!host.released) onReady(host)
                                }
                            })
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                onRelease = { host ->
                    onHostDisposed(host)
                    host.release()
                },
            )
        }
    }
}

@Composable
fun BannerAdFrame(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Centring keeps a host or strip that is narrower than the width visually aligned.
    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}

/**
 * As a getter, the value is recomputed on each read instead of being stored.
 */
val BannerHostSpacing: Dp
    get() = Spacing.s6.dp

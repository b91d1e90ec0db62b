/*
 * Shows a native ad host only when the slot state is a Slot, wrapping it in a full-width measuring
 * box so that layout width takes part in the host's identity.
 */
package app.ui.components

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ads.core.BannerContainer
import app.model.AdDisplayConfig
import app.model.SlotState

/**
 * 界面指定 slot 的原生广告展示区域。
 */
@Composable
internal fun NativeAdArea(
    area: SlotState,
    onReady: (BannerContainer) -> Unit,
    modifier: Modifier = Modifier,
    topPadding: Dp = 0.dp,
    onDismiss: () -> Unit = {},
    onRelease: (BannerContainer) -> Unit = {},
    onFailure: (BannerContainer) -> Unit = {}
) {
    if (area !is SlotState.Slot) return
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val safeGap = AdDisplayConfig.adSafeGapDp.dp
        // A change to platform code, slot code, generation or max width disposes the current
        // NativeAdHost and starts a new instance.
        key(area.slot.platformCode, area.slot.code, area.generation, maxWidth) {
            // The top padding is capped by the configured safe gap, so 16.dp with a gap of 8 yields
            // 8.dp.
            NativeAdHost(
                onReady = onReady,
                modifier = modifier,
                topPadding = minOf(topPadding, safeGap),
                onDismiss = onDismiss,
                onRelease = onRelease,
                onFailure = onFailure
            )
        }
    }
}

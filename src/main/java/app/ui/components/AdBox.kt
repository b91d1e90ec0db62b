package app.ui.components

import ads.reward.AdContainerView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.model.Spacing
import app.theme.AppDimens
import theme.AppTheme

/**
 * Fills the width with a rounded surface, a dashed border and padded content. The modifier order
 * matters: background and border come before padding, so they cover the padded area too. The mode
 * decides where the tag goes. With Flow the tag gets its own right-aligned row and a spacer above
 * the content. With Corner the tag is drawn over the top-end corner.
 */
@Composable
fun AdBox(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(AppDimens.adPadding),
    layoutMode: AdLayoutMode = AdLayoutMode.Corner,
    cornerRadius: Dp = AppDimens.cornerRadius,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = AppTheme.colors

    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(c.surface, RoundedCornerShape(cornerRadius))
            .drawDashedBorder(c.border, cornerRadius)
            .padding(contentPadding),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // In Flow mode the tag takes real layout space, so the content starts below the tag
            // row and spacer instead of sharing the corner with it.
            if (layoutMode == AdLayoutMode.Flow) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    AdTag()
                }
                Spacer(modifier = Modifier.height(AppDimens.tagSpacing))
            }
            
            content()
        }

        // This is declared after the Column, so the tag is drawn on top of the content and can
        // overlap it. Keeping that corner clear is left to the caller's content.
        if (layoutMode == AdLayoutMode.Corner) {
            AdTag(Modifier.align(Alignment.TopEnd))
        }
    }
}

/**
 * Renders the fixed label as a single-line caption on a small rounded tag background, ellipsized
 * if space runs short.
 */
@Composable
fun AdTag(
    modifier: Modifier = Modifier,
) {
    val c = AppTheme.colors
    AppText(
        text = "广告",
        modifier = modifier
            .background(c.tagBackground, RoundedCornerShape(4.dp))
            .padding(horizontal = AppDimens.tagPadding),
        color = c.tagText,
        style = AppTheme.typography.caption.copy(fontWeight = FontWeight.Normal),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * Draws in drawBehind, so the outline sits under any content drawn later. The stroke is centred on
 * the bounds, so about half its width falls outside them.
 */
fun Modifier.drawDashedBorder(
    color: Color,
    cornerRadius: Dp,
    strokeWidth: Dp = 1.dp,
): Modifier = drawBehind {
    val strokePx = strokeWidth.toPx()
    drawRoundRect(
        color = color,
        size = Size(size.width, size.height),
        cornerRadius = CornerRadius(cornerRadius.toPx()),
        style = Stroke(
            width = strokePx,
            pathEffect = PathEffect.dashPathEffect(
                floatArrayOf(4f, 4f),
                0f,
            ),
        ),
    )
}

/**
 * Hosts an AdContainerView and calls onReady once it exists, its window bounds are non-zero, the
 * lifecycle is at least RESUMED and it is not released. A dismiss removes the host; the view then
 * leaves composition and onRelease calls onRejectedFill before release.
 */
@Composable
fun NativeAdHost(
    onReady: (AdContainerView) -> Unit,
    modifier: Modifier = Modifier,
    minHeight: Dp = 96.dp,
    topSpacing: Dp = Dp.Hairline,
    onDismiss: () -> Unit = {},
    /** Called with the view right before it is released. */
    onRejectedFill: (AdContainerView) -> Unit = { _ -> },
) {
    // Once dismissed, the host renders nothing.
    var isRemoved by remember { mutableStateOf(false) }
    // Returning early drops the AndroidView from composition, which triggers its onRelease path.
    if (isRemoved) return

    val boxAdView = remember { mutableStateOf<AdContainerView?>(null) }
    val boxReady = remember { mutableStateOf(false) }
    // This keeps onReady to a single call, even when visibility or lifecycle state flips back and
    // forth afterwards.
    val mounted = remember { mutableStateOf(false) }

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Collecting the state restarts the effect on every lifecycle change. A view that became ready
    // while paused therefore gets onReady on resume.
    val state by lifecycle.currentStateFlow.collectAsState()

    // The factory and effect read these holders, so they call the newest lambdas without
    // restarting.
    val onReadyCb by rememberUpdatedState(onReady)
    val onDismissCb by rememberUpdatedState(onDismiss)
    val onRejectedFillCb by rememberUpdatedState(onRejectedFill)

    LaunchedEffect(boxAdView.value, boxReady.value, state) {
        val v = boxAdView.value ?: return@LaunchedEffect
        if (!mounted.value &&
            boxReady.value &&
            state.isAtLeast(Lifecycle.State.RESUMED) &&
            !v.released
        ) {
            mounted.value = true
            onReadyCb(v)
        }
    }

    // Bottom padding appears only when topSpacing is positive. For example, 8.dp gives 8.dp on top
    // plus Spacing.small below. The default Hairline is zero, so it gives neither.
    val effectivePadding = modifier
        .padding(
            top = topSpacing,
            bottom = if (topSpacing > 0.dp) Spacing.small else 0.dp,
        )
        .fillMaxWidth()
        .heightIn(min = minHeight)

    AndroidView(
        modifier = effectivePadding.onGloballyPositioned { coordinates ->
            val b = coordinates.boundsInWindow()
            // A collapsed or fully off-window view has zero-width or zero-height bounds, which
            // marks it not ready.
            val visible = b.width > 0f && b.height > 0f
            boxReady.value = visible
        },
        factory = { ctx ->
            AdContainerView(ctx).apply {
                // Setting isRemoved makes the next recomposition hit the early return.
                this.onDismiss = {
                    isRemoved = true
                    onDismissCb()
                }
                // Publishing the view into state changes an effect key, so the readiness check
                // runs.
                boxAdView.value = this
            }
        },
        onRelease = { v ->
            onRejectedFillCb(v)
            v.release()
        },
    )
}

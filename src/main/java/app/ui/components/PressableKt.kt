/*
 * Modifiers for tappable content. minimumTouchTarget measures the content with relaxed minimums,
 * then reports a size of at least minSize in each direction, clamped to the incoming constraints,
 * and centers the content in that box. pressable combines a clickable with a scale animation
 * driven by the interaction source's pressed state. The scale is read inside the graphics layer
 * block, so animation frames update the layer instead of recomposing. Each click plays a haptic
 * before the callback runs.
 */
package app.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Indication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import app.ui.theme.Motion
import app.ui.theme.SizeTokens
import kotlin.math.max

/** Reserves at least [minSize] in each direction and centers the content inside it. */
fun Modifier.minimumTouchTarget(
    minSize: Dp = SizeTokens.minimumTouchSize,
    enforceWidth: Boolean = false,
    enforceHeight: Boolean = false,
): Modifier =
    layout { measurable, constraints ->
        measureMinimumTouchTarget(enforceWidth, enforceHeight, minSize, measurable, constraints)
    }

fun MeasureScope.measureMinimumTouchTarget(
    enforceWidth: Boolean,
    enforceHeight: Boolean,
    minSize: Dp,
    measurable: Measurable,
    constraints: Constraints,
): MeasureResult {
    // The incoming minimums are only kept where enforced; otherwise the content may be smaller.
    val placeable =
        measurable.measure(
            constraints.copy(
                minWidth = if (enforceWidth) constraints.minWidth else 0,
                minHeight = if (enforceHeight) constraints.minHeight else 0,
            ),
        )
    // Example: content 30px wide, minSizePx 48 and maxWidth 100 give width 48, while maxWidth 40
    // clamps the width to 40; content is never larger than the result because it was measured
    // within the same maximums.
    val minSizePx = minSize.roundToPx()
    val width = constraints.constrainWidth(max(placeable.width, minSizePx))
    val height = constraints.constrainHeight(max(placeable.height, minSizePx))
    return layout(width, height) { placeCentered(placeable, width, height, this) }
}

/**
 * Offsets use integer division, so width 49 and content 30 leave 9px before and 10px after.
 * placeRelative mirrors the x offset in right-to-left layouts.
 */
fun placeCentered(placeable: Placeable, width: Int, height: Int, scope: Placeable.PlacementScope) {
    with(scope) {
        placeable.placeRelative(
            (width - placeable.width) / 2,
            (height - placeable.height) / 2,
        )
    }
}

/** Clickable that scales the node down while pressed and plays a haptic click before [onClick]. */
@Composable
fun Modifier.pressable(
    onClick: () -> Unit,
    enabled: Boolean = true,
    role: Role = Role.Button,
    pressScale: Float = 0.988f,
    indication: Indication? = null,
    source: MutableInteractionSource? = null,
): Modifier {
    // When no source is passed, a remembered one keeps the pressed state across recompositions. A
    // caller's source lets the caller observe the same presses.
    val interactionSource = source ?: remember { MutableInteractionSource() }
    // Targets pressScale only while the node is both pressed and enabled, and 1 otherwise; each
    // change animates over 180 ms.
    val scaleState =
        animateFloatAsState(
            targetValue = if (isPressed(interactionSource.collectIsPressedAsState()) && enabled) pressScale else 1f,
            animationSpec = tween(180, easing = Motion.easeOut),
            label = "pressScale",
        )
    // Read during composition, because the click lambda runs outside it.
    val haptics = rememberAppHaptics()
    return graphicsLayer { applyPressScale(scaleState) }.clickable(
        indication = indication,
        interactionSource = interactionSource,
        enabled = enabled,
        role = role,
    ) { performClick(haptics, onClick) }
}

fun isPressed(state: State<Boolean>): Boolean = state.value

fun GraphicsLayerScope.applyPressScale(state: State<Float>) {
    val scale = readScale(state)
    scaleX = scale
    scaleY = scale
}

fun readScale(state: State<Float>): Float = state.value

fun performClick(haptics: HapticFeedbackHelper, onClick: () -> Unit) {
    haptics.performTick()
    onClick()
}

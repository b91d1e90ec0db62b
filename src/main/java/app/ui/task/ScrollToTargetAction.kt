/*
 * Animates scrolling to the current position plus offset minus the stored value, floored at 0; for
 * example, 300 + 120 - 500 gives 0.
 */
package app.ui.task

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState

internal suspend fun ScrollToTargetAction(
    scrollState: ScrollState,
    offset: Float,
    targetState: MutableState<Float>,
) {
    val target = (scrollState.value + offset - getFloatStateValue(targetState)).toInt().coerceAtLeast(0)
    scrollState.animateScrollTo(target)
}

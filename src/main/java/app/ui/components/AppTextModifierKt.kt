/*
 * Turns an amount element into a focusable, clickable control: a tap, Enter or DirectionCenter
 * key-up, or the accessibility click runs the optional onClick after a haptic tick, while a long
 * press, Menu key-up or the custom accessibility action opens a dialog showing exactText. All of
 * these paths share one showDialog flag, so the dialog is shown on the next recomposition
 * whichever input set it. The pointer handler tells a tap from a long press and consumes the
 * events it acts on so that children do not react as well.
 */
package app.ui.components

import androidx.compose.foundation.focusable
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material3.ripple
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import app.config.CurrencyUnit
import app.ui.theme.AppTheme

@Composable
fun Modifier.coinDetails(exactText: String, onClick: (() -> Unit)? = null): Modifier {
    // Keyed on exactText, so a changed amount resets the dialog to closed.
    var showDialog by remember(exactText) { mutableStateOf(false) }
    val haptic = rememberAppHaptics()
    // Shared by focusable and the indication, so keyboard focus shows on the element.
    val focusSource = remember { MutableInteractionSource() }
    // pointerInput restarts only when exactText changes, so its long-lived gesture coroutine reads
    // onClick through this holder to always call the latest lambda.
    val liveOnClick by rememberUpdatedState(onClick)

    if (showDialog) {
        AppDialog(
            title = "完整${CurrencyUnit.symbol()}数额",
            content = {
                AppText(text = exactText, color = AppTheme.colors.textPrimary, style = AppTheme.typography.bodyLarge)
            },
            actions = {
                AppBlockButton(text = "我知道了", onClick = { showDialog = false })
            },
            onDismiss = { showDialog = false },
        )
    }

    return this
        .semantics {
            // Exposes the exact amount to screen readers even when the visible text is shortened.
            stateDescription = exactText
            customActions = listOf(
                CustomAccessibilityAction("查看完整${CurrencyUnit.symbol()}数额") {
                    showDialog = true
                    true
                },
            )
            // Gives the long-press semantics the same effect as the physical long press in
            // pointerInput below, so accessibility services can open the dialog.
            onLongClick(label = "查看完整${CurrencyUnit.symbol()}数额") {
                showDialog = true
                true
            }
            // Whether onClick is null is checked at composition, so the click semantics appear
            // only when a handler was passed in.
            if (onClick != null) {
                onClick {
                    haptic.performTick()
                    liveOnClick?.invoke()
                    true
                }
            }
        }
        .onKeyEvent { keyEvent ->
            when {
                // Acting on KeyUp rather than KeyDown means one dialog or click per press, even if
                // the key repeats.
                keyEvent.type == KeyEventType.KeyUp && keyEvent.key == Key.Menu -> {
                    showDialog = true
                    true
                }
                // Returning false when no handler exists lets Enter propagate to other key
                // handlers.
                keyEvent.type == KeyEventType.KeyUp &&
                    (keyEvent.key == Key.Enter || keyEvent.key == Key.DirectionCenter) &&
                    liveOnClick != null -> {
                    haptic.performTick()
                    liveOnClick?.invoke()
                    true
                }
                else -> false
            }
        }
        .focusable(interactionSource = focusSource)
        .indication(focusSource, ripple())
        .pointerInput(exactText) {
            // A 500 ms hold within 8 dp of the down position counts as a long press, and anything
            // shorter that is released counts as a tap.
            val longPressTimeoutMillis = 500L
            val maxMovementPx = 8.dp.toPx()
            awaitEachGesture {
                // The Initial pass with requireUnconsumed = false sees the press before children
                // do, even if something already consumed it.
                val down = awaitFirstDown(
                    requireUnconsumed = false,
                    pass = PointerEventPass.Initial,
                )
                var isClick = false
                var isLongPress = false

                // Non-null (false) when the pointer is released, moved or consumed in time; null once the timeout passes
                val longPressResult = withTimeoutOrNull(longPressTimeoutMillis) {
                    // The loop never ends normally, so the block yields false for release,
                    // movement, a lost pointer or consumption, and yields null only on timeout.
                    while (true) {
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        val change = event.changes.firstOrNull { it.id == down.id }
                            ?: return@withTimeoutOrNull false
                        if (change.isConsumed) return@withTimeoutOrNull false
                        if ((change.position - down.position).getDistance() > maxMovementPx) {
                            return@withTimeoutOrNull false
                        }
                        if (!change.pressed) {
                            isClick = true
                            // The release is consumed only when this element handles taps, so
                            // children keep their own clicks otherwise.
                            if (liveOnClick != null) {
                                change.consume()
                            }
                            return@withTimeoutOrNull false
                        }
                    }
                }

                // For example, holding 600 ms without moving hits the timeout, which gives null
                // and marks a long press.
                if (longPressResult == null) {
                    isLongPress = true
                }

                if (isLongPress) {
                    while (true) {
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        // Every event until all pointers lift is consumed, so the final release of
                        // a long press is not seen as a click below.
                        event.changes.forEach { it.consume() }
                        if (event.changes.isEmpty() || event.changes.none { it.pressed }) break
                    }
                    showDialog = true
                } else if (isClick) {
                    // Read once into a local so the null check and the call use the same lambda.
                    val click = liveOnClick
                    if (click != null) {
                        haptic.performTick()
                        click.invoke()
                    }
                }
            }
        }
}

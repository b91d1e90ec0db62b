/*
 * Gives the caller a HapticFeedbackHelper bound to the current Android View, remembered across
 * recompositions and recreated only when the view changes.
 */
package app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalView

@Composable
fun rememberAppHaptics(): HapticFeedbackHelper {
    val view = LocalView.current
    return remember(view) { HapticFeedbackHelper(view) }
}

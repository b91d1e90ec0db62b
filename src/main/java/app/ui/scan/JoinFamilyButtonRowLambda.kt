/*
 * Lays out two large buttons, 重试 and 取消, that split the row width equally through weight(1f), each
 * forwarding its tap to its callback; content must run in a RowScope.
 */
package app.ui.scan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.ui.components.AppButton
import app.ui.components.ButtonSize
import app.ui.components.ButtonStyle

class JoinFamilyButtonRowLambda(
    private val onRetry: () -> Unit,
    private val onCancel: () -> Unit,
) {
    @Composable
    fun RowScope.content() {
        AppButton(
            text = "重试",
            onClick = onRetry,
            modifier = Modifier.weight(1f),
            size = ButtonSize.Lg,
            testTag = "scan-screen.join-family-screen.button",
        )

        // The Quiet style sets cancel apart from retry, and its own test tag lets tests address it
        // separately.
        AppButton(
            text = "取消",
            onClick = onCancel,
            modifier = Modifier.weight(1f),
            style = ButtonStyle.Quiet,
            size = ButtonSize.Lg,
            testTag = "scan-screen.join-family-screen.button-2",
        )
    }
}

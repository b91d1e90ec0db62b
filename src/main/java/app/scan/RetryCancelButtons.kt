/*
 * Renders a retry button and a cancel button side by side in a row. Each button is large and has
 * equal weight, so they split the width evenly, and each calls its stored callback directly.
 */
package app.scan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.ui.components.ActionButton
import app.ui.components.ButtonSize
import app.ui.components.ButtonVariant

internal class RetryCancelButtons(
    private val retry: () -> Unit,
    private val cancel: () -> Unit,
) {
    @Composable
    fun RowScope.renderButtons() {
        ActionButton(
            text = "重试", onClick = retry,
            modifier = Modifier.weight(1f),
            size = ButtonSize.Lg,
            testTag = "scan-screen.join-family-screen.button",
        )
        // Cancel uses the quiet variant so it ranks below retry. These test tags end in button and
        // button-2, while JoiningButtons uses button-3 and button-4.
        ActionButton(
            text = "取消", onClick = cancel,
            variant = ButtonVariant.Quiet,
            modifier = Modifier.weight(1f),
            size = ButtonSize.Lg,
            testTag = "scan-screen.join-family-screen.button-2",
        )
    }
}

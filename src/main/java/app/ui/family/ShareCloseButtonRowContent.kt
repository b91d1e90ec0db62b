/*
 * Lays out two equal-width large buttons in a row, one labeled to share with family and one
 * labeled to close. Both buttons call onClose, and only the share button also sets the shared
 * flag.
 */
package app.ui.family

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import app.ui.components.ActionButton
import app.ui.components.ButtonSize
import app.ui.components.ButtonVariant

internal class ShareCloseButtonRowContent(
    private val onClose: () -> Unit,
    private val state: MutableState<Boolean>
) {
    @Composable
    fun RowScope.Content() {
        ActionButton(
            text = "分享给家人",
            onClick = { dismissAndClose(onClose, state) },
            modifier = Modifier.weight(1f),
            size = ButtonSize.Lg,
            testTag = "family-screen.family-screen.button-2"
        )
        ActionButton(
            text = "关闭",
            onClick = onClose,
            modifier = Modifier.weight(1f),
            variant = ButtonVariant.Quiet,
            size = ButtonSize.Lg,
            testTag = "family-screen.family-screen.button-3"
        )
    }

    /**
     * onClose runs first and state.value becomes true only afterwards, so anything reading the
     * flag sees it set after the close callback has returned.
     */
    private fun dismissAndClose(onClose: () -> Unit, state: MutableState<Boolean>) {
        onClose()
        state.value = true
    }
}

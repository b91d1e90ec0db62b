/*
 * Holds a joining flag and the confirm and cancel callbacks, and renders them as two large buttons
 * of equal weight sharing a row.
 */
package app.scan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.ui.components.ActionButton
import app.ui.components.ButtonSize
import app.ui.components.ButtonVariant

internal class JoiningButtons(
    private val joining: Boolean,
    private val onConfirm: () -> Unit,
    private val onCancel: () -> Unit,
) {
    @Composable
    fun RowScope.renderButtons() {
        // While joining is true, this button reads 加入中…, shows its loading state and is disabled,
        // so a second confirm cannot start; otherwise it reads 确认加入.
        ActionButton(
            text = if (joining) "加入中…" else "确认加入",
            onClick = onConfirm, enabled = !joining,
            modifier = Modifier.weight(1f),
            size = ButtonSize.Lg,
            loading = joining,
            testTag = "scan-screen.join-family-screen.button-3",
        )
        // Cancel is also disabled while joining, so neither button responds until joining turns
        // false.
        ActionButton(
            text = "取消",
            onClick = onCancel, enabled = !joining,
            variant = ButtonVariant.Quiet,
            modifier = Modifier.weight(1f),
            size = ButtonSize.Lg,
            testTag = "scan-screen.join-family-screen.button-4",
        )
    }
}

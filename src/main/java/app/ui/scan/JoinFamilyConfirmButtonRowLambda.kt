/*
 * Builds the confirm row for joining a family: a confirm button and a quiet cancel button, each
 * half the row wide, both driven by the same loading flag.
 */
package app.ui.scan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.ui.components.AppButton
import app.ui.components.ButtonSize
import app.ui.components.ButtonStyle

class JoinFamilyConfirmButtonRowLambda(
    private val loading: Boolean,
    private val onConfirm: () -> Unit,
    private val onCancel: () -> Unit,
) {
    @Composable
    fun RowScope.content() {
        // While loading, the label becomes 加入中…, the button shows its loading state and is
        // disabled, so repeated taps do not call onConfirm again.
        AppButton(
            text = if (loading) "加入中…" else "确认加入",
            onClick = onConfirm,
            modifier = Modifier.weight(1f),
            size = ButtonSize.Lg,
            enabled = !loading,
            testTag = "scan-screen.join-family-screen.button-3",
            loading = loading,
        )

        // Cancel is disabled too while loading.
        AppButton(
            text = "取消",
            onClick = onCancel,
            modifier = Modifier.weight(1f),
            style = ButtonStyle.Quiet,
            size = ButtonSize.Lg,
            enabled = !loading,
            testTag = "scan-screen.join-family-screen.button-4",
        )
    }
}

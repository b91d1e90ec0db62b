/*
 * Lays out two equal-width large buttons, share and close, in an AppButtonRow at the bottom of a
 * sheet. The outer class only opens the row, and the nested class holds the same two references
 * and draws the buttons. Close passes onDismiss straight through. Share goes through dismissThen,
 * which calls onDismiss and then calls updateStateFlag(true) on sheetVisible.
 */
package app.ui.family

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import app.ui.components.AppButton
import app.ui.components.AppButtonRow
import app.ui.components.ButtonSize
import app.ui.components.ButtonStyle

/** 底部操作按钮 */
private class FamilySheetActionsContent(
    private val onDismiss: () -> Unit,
    private val sheetVisible: MutableState<Boolean>,
) {
    @Composable
    @Suppress("UnusedParameter")
    fun ColumnScope.Content() {
        AppButtonRow {
            // A new nested instance is built on every recomposition, but it holds only the two
            // references passed in, so it has no state that could be lost.
            FamilyButtonRowContent(onDismiss, sheetVisible).run { Content() }
        }
    }

    private class FamilyButtonRowContent(
        private val onDismiss: () -> Unit,
        private val sheetVisible: MutableState<Boolean>,
    ) {
        @Composable
        fun RowScope.Content() {
            AppButton(
                "分享给家人",
                modifier = Modifier.weight(1f),
                size = ButtonSize.Lg,
                testTag = "family-screen.family-screen.button-2",
                onClick = { dismissThen(onDismiss, sheetVisible) },
            )
            AppButton(
                "关闭",
                modifier = Modifier.weight(1f),
                style = ButtonStyle.Quiet,
                size = ButtonSize.Lg,
                testTag = "family-screen.family-screen.button-3",
                onClick = onDismiss,
            )
        }

        private fun dismissThen(
            onDismiss: () -> Unit,
            sheetVisible: MutableState<Boolean>
        ) {
            // onDismiss runs first, so anything it changes is already in place when
            // updateStateFlag runs on sheetVisible.
            onDismiss()
            sheetVisible.updateStateFlag(true)
        }
    }
}

package app.ui.family

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import app.ui.components.AppButtonRow as ActionButtonRow

internal class SheetActionsContent(
    private val onClose: () -> Unit,
    private val state: MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.Content() {
        ActionButtonRow {
            // The share and close buttons both receive this onClose callback and state flag.
            ShareCloseButtonRowContent(onClose, state).run { Content() }
        }
    }
}

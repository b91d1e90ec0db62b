/*
 * Wraps the share and close buttons in an AppButtonRow for use in a sheet's Column, passing
 * onClose and the flag through unchanged.
 */
package app.ui.family

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import app.ui.components.AppButtonRow

internal class SheetActionsContent(
    private val onClose: () -> Unit,
    private val state: MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.Content() {
        AppButtonRow {
            ShareCloseButtonRowContent(onClose, state).run { Content() }
        }
    }
}

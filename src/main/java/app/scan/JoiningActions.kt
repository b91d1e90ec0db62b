/*
 * Places the confirm-join and cancel buttons from JoiningButtons in one AppButtonRow; the joining
 * flag passes through to drive their enabled and loading state.
 */
package app.scan

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.ui.components.AppButtonRow

@Composable
private fun ColumnScope.JoiningActions(
    joining: Boolean, onConfirm: () -> Unit, onCancel: () -> Unit,
) {
    AppButtonRow(
        content = {
    JoiningButtons(joining, onConfirm, onCancel).run { renderButtons() } 
        },
    )
}

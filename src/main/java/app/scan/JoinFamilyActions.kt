/*
 * Places the retry and cancel buttons from RetryCancelButtons in one AppButtonRow and forwards
 * both callbacks unchanged.
 */
package app.scan

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.ui.components.AppButtonRow

@Composable
private fun ColumnScope.JoinFamilyActions(
    retry: () -> Unit, cancel: () -> Unit,
) {
    AppButtonRow(
        content = {
    RetryCancelButtons(retry, cancel).run { renderButtons() } 
        },
    )
}

/*
 * Puts the confirm and cancel row inside an AppButtonRow for a column-based sheet, passing loading
 * and both callbacks through unchanged.
 */
package app.ui.scan

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.ui.components.AppButtonRow

class JoinFamilyConfirmSheetLambda(
    private val loading: Boolean,
    private val onConfirm: () -> Unit,
    private val onCancel: () -> Unit,
) {
    @Composable
    fun ColumnScope.content() {
        AppButtonRow {
            with(JoinFamilyConfirmButtonRowLambda(loading, onConfirm, onCancel)) { content() }
        }
    }
}

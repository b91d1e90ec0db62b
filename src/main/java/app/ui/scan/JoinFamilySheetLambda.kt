/*
 * Puts the retry and cancel row inside an AppButtonRow so it can sit in a column-based sheet.
 */
package app.ui.scan

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.ui.components.AppButtonRow

class JoinFamilySheetLambda(
    private val onRetry: () -> Unit,
    private val onCancel: () -> Unit,
) {
    @Composable
    fun ColumnScope.content() {
        AppButtonRow {
            with(JoinFamilyButtonRowLambda(onRetry, onCancel)) { content() }
        }
    }
}

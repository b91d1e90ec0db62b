/*
 * Sheet content with one button that submits the entered family code, enabled only when no peek is
 * loading.
 */
package app.ui.scan

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.ui.components.AppBlockButton

class ScanScreenSheetLambda(
    private val sheetVisible: MutableState<Boolean>,
    private val onScanConfirm: (String) -> Unit,
    private val familyCodeState: MutableState<String>,
    private val peekState: PeekState,
) {
    @Composable
    fun ColumnScope.content() {
        // On tap, the sheet-visibility state is set to false before onScanConfirm gets the code; a
        // 7-character code keeps the button disabled.
        AppBlockButton(
            text = "识别并查看家庭",
            onClick = {
                setSheetVisible(sheetVisible, false)
                onScanConfirm(familyCodeOf(familyCodeState))
            },
            // Only a complete 8-character family code can be submitted
            enabled = familyCodeOf(familyCodeState).length == 8 && !peekState.isLoading,
        )
    }
}

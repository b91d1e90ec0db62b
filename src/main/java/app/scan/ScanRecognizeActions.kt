/*
 * Renders the recognise-and-view-family button of a bottom sheet. It reads the typed code and
 * sheet visibility from shared MutableState and the busy flag from the view model.
 */
package app.scan

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.ui.components.AppPrimaryButton

private class ScanRecognizeActions(
    private val sheetVisible: MutableState<Boolean>,
    private val onSubmit: (String) -> Unit,
    private val codeState: MutableState<String>,
    private val viewModel: ScanViewModel,
) {
    /**
     * Reading codeState.value during composition makes typing re-evaluate the enabled check; for
     * example, a 7-character code keeps the button disabled.
     */
    @Composable
    fun ColumnScope.renderSheet() {
    // ── 识别底部弹窗 ────────────────────────────────────────────────
    AppPrimaryButton(
        text = "识别并查看家庭",
        onClick = { dismissAndSubmit(onSubmit, sheetVisible, codeState) },
        // only a complete 8-character code can be submitted, and not while busy
        enabled = codeState.value.length == 8 && !viewModel.isBusy,
    )
    }

    companion object {
        private fun dismissAndSubmit(onSubmit: (String) -> Unit, sheetVisible: MutableState<Boolean>, codeState: MutableState<String>) {
            // The sheet is hidden before onSubmit runs, and the code is submitted as codeState
            // holds it at the moment of the tap.
            sheetVisible.value = false
            onSubmit(codeState.value)
        }
    }
}

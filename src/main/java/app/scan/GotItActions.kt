/*
 * A single primary button labelled 知道了 (got it), placed in a column, that calls onGotIt when
 * tapped.
 */
package app.scan

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.ui.components.AppPrimaryButton

@Composable
private fun ColumnScope.GotItAction(onGotIt: () -> Unit) {
    AppPrimaryButton(text = "知道了", onClick = onGotIt)
}

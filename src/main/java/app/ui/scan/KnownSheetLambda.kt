/*
 * Sheet content with a single block button, 知道了, that calls onKnown.
 */
package app.ui.scan

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.ui.components.AppBlockButton

class KnownSheetLambda(
    private val onKnown: () -> Unit,
) {
    @Composable
    fun ColumnScope.content() {
        AppBlockButton(text = "知道了", onClick = onKnown)
    }
}

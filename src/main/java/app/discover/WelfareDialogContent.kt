/*
 * Lays out a welfare claim dialog's content inside the caller's column: an optional title, a
 * scrollable body, then an optional footer. The title and body carry test tags for UI tests.
 */
package app.discover

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import app.ui.components.AppText2
import app.ui.theme.AppTheme

internal class WelfareDialogContent(
    private val title: String?,
    private val spacing: Dp,
    private val bodyContent: @Composable ColumnScope.() -> Unit,
    private val footer: (@Composable () -> Unit)?,
) {
    @Composable
    fun androidx.compose.foundation.layout.ColumnScope.renderDialogContent() {
        // A null title leaves out both the text and its test tag.
        if (title != null) {
            AppText2.text(
                text = title,
                style = AppTheme.type.title,
                color = AppTheme.colors.textPrimary,
                modifier = Modifier.testTag("welfare-claim-title"),
            )
        }
        // The weight without fill lets the body take at most the height left over, so a long body
        // scrolls while the footer stays below it. The spacing only separates the body's own
        // children.
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState())
                .testTag("welfare-claim-body"),
            verticalArrangement = Arrangement.spacedBy(spacing),
            horizontalAlignment = Alignment.Start,
        ) {
            bodyContent()
        }
        // A null footer draws nothing.
        footer?.invoke()
    }
}

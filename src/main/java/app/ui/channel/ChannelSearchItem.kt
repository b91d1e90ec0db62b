/*
 * Shows the active search keyword in a lazy list row beside a text button that clears it. Content
 * builds the caption from state.keyword and, on click, calls onClear with an empty string. It
 * never changes state itself, so the caption updates only when the caller does. The enabled flag
 * affects only the button.
 */
package app.ui.channel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import app.ui.components.AppButton
import app.ui.components.AppText
import app.ui.components.ButtonSize
import app.ui.components.ButtonStyle
import app.ui.theme.AppTheme

private data class ChannelSearchUi(
    val keywordLabel: String,
    val clearLabel: String,
)

class ChannelSearchItem(
    private val state: ChannelState,
    private val onClear: (String) -> Unit,
    private val enabled: Boolean,
) {
    @Composable
    fun LazyItemScope.Content() {
        val ui = ChannelSearchUi(
            keywordLabel = "搜索",
            clearLabel = "清除筛选",
        )

        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight(1f) modifier lets the caption take the leftover width, which keeps the
            // button at the row's end. The keyword is inserted as it is, so an empty keyword still
            // shows the prefix and suffix text.
            AppText(
                text = "${ui.keywordLabel}：${state.keyword} · 保留所属路径",
                modifier = Modifier.weight(1f),
                color = AppTheme.colors.textSecondary,
                style = AppTheme.type.bodyLarge,
            )
            AppButton(
                text = ui.clearLabel,
                onClick = { onClear("") },
                style = ButtonStyle.Text,
                size = ButtonSize.Sm,
                enabled = enabled,
            )
        }
    }
}

/*
 * Shows one fixed text heading as a lazy list item, in the primary colour and large body style,
 * with a small gap below.
 */
package app.ui.channel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.padding

import app.ui.components.AppText
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens

class ChannelLabelItem(
    private val label: String,
) {
    @Composable
    fun LazyItemScope.Content() {
        AppText(
            text = label,
            modifier = Modifier.padding(bottom = SizeTokens.instance.spaceS),
            color = AppTheme.colors.textPrimary,
            style = AppTheme.type.bodyLarge,
        )
    }
}

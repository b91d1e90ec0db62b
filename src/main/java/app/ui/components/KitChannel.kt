/*
 * The channel page's kit piece missing from the components: a round avatar showing a letter.
 */
package app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import app.ui.theme.AppTheme

@Composable
fun Avatar(letter: String, size: Dp) = Box(Modifier.size(size).background(AppTheme.colors.divider, CircleShape), contentAlignment = Alignment.Center) {
    AppText(letter, color = AppTheme.colors.textPrimary, style = AppTheme.typography.caption)
}

/*
 * Kit pieces the leaderboard names: a tinted icon (ConfiguredIcon), a flat panel (a card whose
 * content sets its own padding) and the secondary button kind (the outline style).
 */
package app.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

@Composable
fun AppIcon(icon: ImageVector, contentDescription: String?, modifier: Modifier, tint: Color) =
    ConfiguredIcon(icon, contentDescription, modifier, tint)

@Composable
fun Panel(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) =
    AppCard(modifier, contentPadding = PaddingValues(0.dp), content = content)

object AppButtonKind {
    val Secondary = ButtonVariant.Outline
}

/*
 * Pieces of the navigation bar: whether the screen is drawn inside the brand style editor (the bar
 * then draws nothing), the bar's divider width, AppBarWidth, the bar's row held to the
 * content's maximum width, and AppBarBox, a box held to the same width.
 */
package app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.ui.theme.SizeTokens

/** True while a screen is drawn as a preview inside the brand style editor. */
val LocalIsEditor = staticCompositionLocalOf { false }

/** The bar's bottom divider; a width above zero draws it. */
class NavBarStyle(val borderWidth: MutableFloatState = mutableFloatStateOf(0f))

@Composable
fun AppBarWidth(
    modifier: Modifier = Modifier,
    horizontalArrangement: Arrangement.Horizontal = Arrangement.spacedBy(SizeTokens.spaceXs),
    verticalAlignment: Alignment.Vertical = Alignment.CenterVertically,
    content: @Composable RowScope.() -> Unit,
) {
    Row(
        modifier = modifier
            .widthIn(max = SizeTokens.contentMaxWidth)
            .fillMaxWidth(),
        horizontalArrangement = horizontalArrangement,
        verticalAlignment = verticalAlignment,
        content = content,
    )
}

/** A box held to the content's maximum width, for content placed under the bar. */
@Composable
fun AppBarBox(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    Box(
        modifier = modifier
            .widthIn(max = SizeTokens.contentMaxWidth)
            .fillMaxWidth(),
        content = content,
    )
}

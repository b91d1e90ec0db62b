/*
 * A vertically scrolling column for screen bodies; horizontalPadding adds side padding inside the
 * scroll area (none by default, the caller's modifier usually carries it). contentWidth caps a
 * screen's content at the content's maximum width.
 */
package app.ui.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.ui.theme.SizeTokens

@Composable
fun ScrollColumn(
    modifier: Modifier = Modifier,
    scrollState: ScrollState = rememberScrollState(),
    verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    horizontalPadding: Dp = 0.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = modifier
            .verticalScroll(scrollState)
            .padding(horizontal = horizontalPadding),
        verticalArrangement = verticalArrangement,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/** Holds screen content to the content's maximum width (a cap, not a fill). */
fun Modifier.contentWidth(): Modifier = widthIn(max = SizeTokens.contentMaxWidth)

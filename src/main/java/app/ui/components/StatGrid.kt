/*
 * Lays out statistic items as rows of equal-width cells, each showing a value above a label, both
 * kept to one centred line. The column count is checked first, then cut to at most two when the
 * available width is above the content maximum. Items are split into rows of that size, with a
 * vertical gap between rows. When a click handler is given, each cell reports its position in the
 * item list.
 */
package app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens

/**
 * 1–4 列等宽信息格（统计）：数值 + 标签，等宽列居中。
 * 宽度超过 [SizeTokens.contentMaxWidth] 时每行最多 2 列；不足一行的位置以空白补齐。
 * 可选 [columns] 指定列数；默认 4。
 */
@Composable
fun StatGrid(
    items: List<StatItem>,
    modifier: Modifier = Modifier,
    columns: Int = 4,
    highlighted: Boolean = false,
    onItemClick: ((Int) -> Unit)? = null,
) {
    // check throws IllegalStateException for any count outside 1..4, before anything is drawn.
    check(columns in 1..4) { "统计格只支持 1–4 列" }
    val colors = AppTheme.colors
    val valueColor = if (highlighted) colors.highlightValue else colors.valueColor
    val labelColor = if (highlighted) colors.highlightLabel else colors.labelColor

    BoxWithConstraints(modifier.fillMaxWidth()) {
        // Example: columns = 4 on a width above contentMaxWidth gives 2, and columns = 1 stays 1;
        // a narrower width keeps the requested count.
        val effective = if (maxWidth > SizeTokens.contentMaxWidth) minOf(columns, 2) else columns
        Column(Modifier.fillMaxWidth()) {
            // chunked leaves only the last row short, and an empty list produces no rows at all.
            items.chunked(effective).forEachIndexed { rowIdx, rowItems ->
                if (rowIdx > 0) Spacer(Modifier.height(SizeTokens.spaceM))
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(SizeTokens.spaceS),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The index is rebuilt from row and column, e.g. rowIdx 1 and col 1 with
                    // effective 2 gives 3. This equals the item's position in items because every
                    // earlier row is full.
                    rowItems.forEachIndexed { col, item ->
                        val globalIdx = rowIdx * effective + col
                        // Without a handler, cells get no click behaviour and no enlarged touch
                        // target.
                        val tap = if (onItemClick != null) {
                            Modifier
                                .clickable { onItemClick(globalIdx) }
                                .minimumTouchTarget()
                        } else Modifier
                        // Weight 1 splits the row width evenly once the spacing is taken out.
                        Column(
                            modifier = Modifier.weight(1f).then(tap),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(
                                item.value,
                                style = AppTheme.type.value,
                                color = valueColor,
                                textAlign = TextAlign.Center,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Spacer(Modifier.height(2.dp))
                            Text(
                                item.label,
                                style = AppTheme.type.label,
                                color = labelColor,
                                textAlign = TextAlign.Center,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                    // Filler spacers with the same weight keep a short last row's cells as wide as
                    // those in full rows. For example, 3 items in 2 columns adds one spacer to the
                    // second row.
                    repeat(effective - rowItems.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}

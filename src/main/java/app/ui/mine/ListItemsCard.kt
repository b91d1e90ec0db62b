/*
 * Draws each asset item as a service row in list order, with dividers between the rows.
 */
package app.ui.mine

import androidx.compose.runtime.Composable
import app.ui.components.DividerHelper

class ListItemsCard(
    private val items: List<AssetItem>,
) {

    @Composable
    fun render() {

        // For three items, dividers follow only indexes 0 and 1. An empty list draws nothing.
        items.forEachIndexed { index, item ->
            MineServiceRowBridge(item = item)
            // divider between rows, not after the last one
            if (index < items.lastIndex) {
                DividerHelper.horizontalDivider()
            }
        }
    }
}

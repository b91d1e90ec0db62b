/*
 * One collection of the home feed: tasks, readings or products. It draws the node's title row,
 * whose "more" opens the collection's tab, and lists the collection's first items when the caller
 * hands them in (a preview passes the feed state). The feed itself loads no items for these nodes:
 * each collection's tab holds them. revision is the feed's content revision, raised by each
 * completed refresh.
 */
package app.discover

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import app.model.UiNode
import app.ui.components.IconListItem
import app.ui.components.SectionHeader
import app.ui.theme.SizeTokens

@Composable
fun DiscoverCollectionSection(
    node: UiNode,
    revision: Int,
    onOpenTask: (String) -> Unit,
    onOpenArticle: (String) -> Unit,
    onOpenProduct: (String) -> Unit,
    onMore: () -> Unit,
    balance: Int?,
    state: DiscoverState?,
) {
    val settings = node.settings.json
    // Each row is its title, what it pays or costs, and what it opens.
    val rows: List<Triple<String, String, () -> Unit>> = when (node.simpleType) {
        "tasks" -> state?.tasks.orEmpty().map { Triple(it.title, "+${it.rewardAmount}", { onOpenTask(it.id) }) }
        "reading" -> state?.entries.orEmpty().map { Triple(it.title, it.categoryName.orEmpty(), { onOpenArticle(it.id) }) }
        else -> state?.products.orEmpty().map { product ->
            val affordable = balance != null && balance >= product.coinPrice
            Triple(product.title, "${product.coinPrice}" + if (affordable) " · 可兑" else "", { onOpenProduct(product.id) })
        }
    }
    Column(
        Modifier.fillMaxWidth().testTag("discover-collection-${node.simpleType}"),
        verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceXs),
    ) {
        if (settings.optBoolean("show_title", true)) {
            SectionHeader(
                title = settings.optString("title"),
                moreText = if (settings.optBoolean("show_more")) settings.optString("more_text").ifBlank { "更多" } else null,
                onClick = onMore,
            )
        }
        rows.forEachIndexed { index, (title, value, open) ->
            IconListItem(title = title, value = value, isLast = index == rows.lastIndex, onClick = open)
        }
    }
}

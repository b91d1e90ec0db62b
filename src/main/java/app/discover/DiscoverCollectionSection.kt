/*
 * One collection of the home feed: tasks, readings or products. It draws the node's title row,
 * whose "more" opens the collection's tab, and lists the collection's first items: a preview hands
 * them in with the feed state; at runtime (no state) the section loads them itself through the
 * app's task, reading and shop clients, as many as the node's settings ask, again whenever
 * revision (the feed's content revision, raised by each completed refresh) changes. A failed load
 * leaves the title row with no items.
 */
package app.discover

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import app.model.UiNode
import app.startup.LoadResult
import app.ui.LocalAppTheme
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
    val services = if (state == null) LocalAppTheme.current else null
    val loaded by produceState<DiscoverState?>(null, node, revision) {
        if (services == null) return@produceState
        val sort = node.settings.getString("sort")
        value = when (node.simpleType) {
            "tasks" -> DiscoverState(tasks = services.taskClient.listTasks(scope = "available", pageSize = node.settings.getInt("count"), sort = sort)
                .let { (it as? LoadResult.Success)?.value?.items.orEmpty() })
            "reading" -> DiscoverState(entries = services.userDataLoader.fetchPage(1, node.settings.getInt("count"), sort = sort, direction = "desc", scope = "auto")
                .let { (it as? LoadResult.Success)?.value?.items.orEmpty() })
            else -> DiscoverState(products = services.exchangeRepository.getProducts(pageSize = node.settings.getInt("page_size"), sort = sort)
                .let { (it as? LoadResult.Success)?.value?.items.orEmpty() })
        }
    }
    val source = state ?: loaded
    // Each row is its title, what it pays or costs, and what it opens.
    val rows: List<Triple<String, String, () -> Unit>> = when (node.simpleType) {
        "tasks" -> source?.tasks.orEmpty().map { Triple(it.title, "+${it.rewardAmount}", { onOpenTask(it.id) }) }
        "reading" -> source?.entries.orEmpty().map { Triple(it.title, it.categoryName.orEmpty(), { onOpenArticle(it.id) }) }
        else -> source?.products.orEmpty().map { product ->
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

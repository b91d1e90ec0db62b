/*
 * The message center: the list with its source filters ("全部", personal notifications and the
 * message categories), pull to refresh and paging, each message opening its detail; and the detail,
 * its title, category and time over the body.
 */
package app.message

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.article.ArticleBlock
import app.article.parseArticleBody
import app.model.ContentMessage
import app.nav.RoutePaths
import app.nav.navigateSafely
import app.startup.AppContainer
import app.ui.components.AppCard
import app.ui.components.AppLoadingBlock
import app.ui.components.AppNavBar
import app.ui.components.AppText
import app.ui.components.EmptyState
import app.ui.components.ErrorState
import app.ui.components.FilterRow
import app.ui.components.OnResumeEffect
import app.ui.components.PaginationFooter
import app.ui.components.PinnedTag
import app.ui.components.RefreshBox
import app.ui.components.ScrollColumn
import app.ui.components.contentWidth
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens
import app.util.DateFormatter

@Composable
fun MessagesScreen(navController: NavHostController, container: AppContainer) {
    // The view model is built once for this screen's store, and state is read on each composition.
    val viewModel = viewModel { MessagesViewModel(container) }
    val state = viewModel.state
    // On every resume the view model reloads the first page, but only after a page has loaded.
    OnResumeEffect(viewModel::resume)
    // The chips put "全部" first, so the chip index is the filter index plus one. A source that
    // matches no filter, including null, gives indexOfFirst -1 and so selects chip 0.
    val options = listOf("全部") + state.filters.map { it.label }
    val selected = state.filters.indexOfFirst { it.key == state.source } + 1
    Column(Modifier.fillMaxSize().testTag("messages")) {
        // The unread count becomes the subtitle only when it is positive.
        AppNavBar(
            "消息中心",
            subtitle = if (state.unreadCount > 0) "${state.unreadCount} 条未读" else null,
            onBack = { navController.popBackStack() },
        )
        // Maps a chip back to its source. Chip 0 gives getOrNull(-1), which is null and means all
        // sources, while chip 2 selects filters[1].key.
        FilterRow(options, selected, { index -> viewModel.select(state.filters.getOrNull(index - 1)?.key) })
        RefreshBox(state.isRefreshing, viewModel::refresh, Modifier.weight(1f)) {
            // Loading takes priority over an error, and an error over an empty list.
            when {
                state.isLoading -> AppLoadingBlock()
                state.errorMessage != null -> ErrorState(state.errorMessage, viewModel::refresh)
                state.items.isEmpty() -> EmptyState("暂无消息")
                else -> LazyColumn(
                    Modifier.fillMaxSize().contentWidth(),
                    contentPadding = PaddingValues(SizeTokens.screenPadding),
                    verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceS),
                ) {
                    // Keying rows by id keeps each row tied to its message as pages are appended.
                    items(state.items, key = { it.id }) { message ->
                        MessageRow(message) { navController.navigateSafely(RoutePaths.messageRoute(message.id)) }
                    }
                    // The footer comes last and gets the page, any load-more error and loadMore,
                    // so it can fetch the next page or retry.
                    item {
                        PaginationFooter(state.hasMore, state.isLoadingMore, state.loadMoreError, state.page, viewModel::loadMore)
                    }
                }
            }
        }
    }
}

@Composable
private fun MessageRow(message: ContentMessage, onClick: () -> Unit) {
    val colors = AppTheme.colors
    // Each row is tagged with its message id for tests, and a tap opens that message's detail
    // route.
    AppCard(Modifier.testTag("message-${message.id}"), onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            if (message.pinned) PinnedTag()
            AppText(message.title, color = colors.textTitle, style = AppTheme.type.title, maxLines = 1)
        }
        message.summary?.let { AppText(it, color = colors.textSecondary, style = AppTheme.type.body, maxLines = 2) }
        AppText(
            listOfNotNull(message.categoryName, message.publishedAt?.let(DateFormatter::format)).joinToString(" · "),
            color = colors.textMuted,
            style = AppTheme.type.caption,
        )
    }
}

@Composable
fun MessageDetailScreen(navController: NavHostController, container: AppContainer, backStackEntry: NavBackStackEntry) {
    // The id comes from the "id" route argument and is empty when the argument is missing. Keying
    // the view model by id gives each message its own instance.
    val id = backStackEntry.arguments?.getString("id").orEmpty()
    val viewModel = viewModel(key = id) { MessageDetailViewModel(container, id) }
    val colors = AppTheme.colors
    Column(Modifier.fillMaxSize().testTag("message-detail")) {
        AppNavBar("消息详情", onBack = { navController.popBackStack() })
        val detail = viewModel.detail
        // If the load is not running, has no error and gave no detail, nothing shows under the
        // bar.
        when {
            viewModel.loading -> AppLoadingBlock()
            // Retry calls load again, which clears the error and shows the loading block.
            viewModel.errorMessage != null -> ErrorState(viewModel.errorMessage.orEmpty(), viewModel::load)
            detail != null -> ScrollColumn(
                modifier = Modifier.contentWidth(),
                verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceS),
                horizontalPadding = SizeTokens.screenPadding,
            ) {
                AppText(detail.message.title, color = colors.textTitle, style = AppTheme.type.title)
                AppText(
                    listOfNotNull(detail.message.categoryName, detail.message.publishedAt?.let(DateFormatter::format)).joinToString(" · "),
                    color = colors.textMuted,
                    style = AppTheme.type.caption,
                )
                // Each parsed block is shown as plain text. List items get a "· " prefix, images
                // show their alt text and HTML blocks show their raw markup.
                for (block in parseArticleBody(detail.body)) {
                    val text = when (block) {
                        is ArticleBlock.Heading -> block.text
                        is ArticleBlock.Paragraph -> block.text
                        is ArticleBlock.ListItem -> "· " + block.text
                        is ArticleBlock.Quote -> block.text
                        is ArticleBlock.Code -> block.text
                        is ArticleBlock.Image -> block.alt
                        is ArticleBlock.Html -> block.html
                    }
                    // Quotes use the secondary colour and headings the heading style; all other
                    // blocks share the body style and primary colour.
                    AppText(
                        text,
                        color = if (block is ArticleBlock.Quote) colors.textSecondary else colors.textPrimary,
                        style = if (block is ArticleBlock.Heading) AppTheme.type.heading else AppTheme.type.body,
                    )
                }
            }
        }
    }
}

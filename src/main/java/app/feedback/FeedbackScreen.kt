/*
 * My feedback tickets, the body FeedbackRoute hosts: status tabs, the tickets with their status,
 * summary and last reply, paging, and the ways out: a new ticket, one ticket's conversation and,
 * for order problems, my orders. Written from the adapter's call and FeedbackUiState.
 */
package app.feedback

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import app.composer.FeedbackListViewModel
import app.composer.FeedbackUiState
import app.composer.getFeedbackStateChipState
import app.model.FeedbackTicket
import app.ui.components.AppBlockButton
import app.ui.components.AppButton
import app.ui.components.AppCard
import app.ui.components.AppLoadingBlock
import app.ui.components.AppNavBar
import app.ui.components.AppTag
import app.ui.components.AppText
import app.ui.components.ButtonSize
import app.ui.components.ButtonStyle
import app.ui.components.EmptyState
import app.ui.components.ErrorState
import app.ui.components.FilterRow
import app.ui.components.LocalAppMessage
import app.ui.components.PaginationFooter
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens
import app.util.DateFormatter

@Composable
fun FeedbackScreen(
    state: FeedbackUiState,
    onRetry: () -> Unit,
    onFilterChange: (Int) -> Unit,
    onLoadMore: () -> Unit,
    onOpenCreate: () -> Unit,
    onOpenFeedback: (String) -> Unit,
    onConsumeMessage: () -> Unit,
    onOpenOrders: () -> Unit,
) {
    val messages = LocalAppMessage.current
    // Keyed on the notice text, so each new notice is shown once and then consumed through
    // onConsumeMessage; a recomposition that keeps the same notice does not show it again, and a
    // null notice does nothing.
    LaunchedEffect(state.notice) {
        state.notice?.let {
            messages.show(it)
            onConsumeMessage()
        }
    }
    Column(Modifier.fillMaxSize()) {
        AppNavBar(title = "我的反馈")
        // The tab labels are the second item of each pair in FeedbackListViewModel.STATUS_OPTIONS.
        // The selected tab is statusIndex, and a tap passes its index to onFilterChange.
        FilterRow(
            options = FeedbackListViewModel.STATUS_OPTIONS.map { it.second },
            selectedIndex = state.statusIndex,
            onSelect = onFilterChange,
            modifier = Modifier.padding(horizontal = SizeTokens.screenPadding),
        )
        // weight(1f) gives this block the height left between the tabs and the bottom buttons, so
        // the buttons stay pinned at the bottom in every state.
        Column(Modifier.weight(1f)) {
            // The order of the cases matters. If tickets are already shown, they win over loading
            // and error, so a refresh or a failed reload keeps the list on screen. Only an empty
            // list falls through to the spinner, then the error, then the empty prompt.
            when {
                // For example, isLoading true with three items goes to the list branch, not to the
                // spinner.
                state.isLoading && state.items.isEmpty() -> AppLoadingBlock()
                state.items.isEmpty() && state.errorMessage != null -> ErrorState(state.errorMessage, onRetry, Modifier.fillMaxSize())
                // The empty prompt's action is the same onOpenCreate as the bottom button, so both
                // open the composer.
                state.items.isEmpty() -> EmptyState("还没有反馈", Modifier.fillMaxSize(), "遇到问题可以随时告诉我们", null, "提交反馈", onOpenCreate)
                else -> LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(SizeTokens.screenPadding),
                    verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceSm),
                ) {
                    // Keying rows by ticket id keeps each card tied to its ticket when pages are
                    // appended or the filter changes the list.
                    items(state.items, key = { it.id }) { ticket -> TicketCard(ticket) { onOpenFeedback(ticket.id) } }
                    item(key = "footer") {
                        // The footer is the only caller of onLoadMore on this screen. It gets
                        // hasMore, isLoadingMore, loadMoreError and page in that order.
                        PaginationFooter(state.hasMore, state.isLoadingMore, state.loadMoreError, state.page, onLoadMore)
                    }
                }
            }
        }
        // The orders link sits outside the list, so it stays reachable while loading, on error and
        // when the list is empty.
        Row(Modifier.fillMaxWidth().padding(SizeTokens.screenPadding), verticalAlignment = Alignment.CenterVertically) {
            AppButton("订单问题？查看我的订单", onOpenOrders, style = ButtonStyle.Text, size = ButtonSize.Sm)
        }
        AppBlockButton("提交反馈", onOpenCreate, Modifier.padding(horizontal = SizeTokens.screenPadding).padding(bottom = SizeTokens.spaceSm))
    }
}

@Composable
private fun TicketCard(ticket: FeedbackTicket, onClick: () -> Unit) {
    val colors = AppTheme.colors
    AppCard(onClick = onClick, testTag = "feedback-ticket-${ticket.id}") {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            AppText(ticket.categoryName, color = colors.textPrimary, style = AppTheme.typography.titleMedium)
            // The tag text is the server's statusLabel, but its colour comes from the status code.
            // An unknown code still gets the Brand colour.
            AppTag(ticket.statusLabel, getFeedbackStateChipState(ticket.status))
        }
        AppText(ticket.summary, color = colors.textPrimary, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // The reply line appears only when the ticket has a last reply, and it is cut to one line.
        ticket.lastReply?.let { reply ->
            AppText("客服回复：${reply.body}", color = colors.textSecondary, style = AppTheme.typography.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // For example, 3 messages and no images give "<date> · 3 条消息". With 2 images, " · 2 张图" is
        // appended.
        AppText(
            "${DateFormatter.format(ticket.createdAt)} · ${ticket.messageCount} 条消息" + if (ticket.imageCount > 0) " · ${ticket.imageCount} 张图" else "",
            color = colors.textSecondary,
            style = AppTheme.typography.caption,
        )
    }
}

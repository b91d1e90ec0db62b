/*
 * Renders a read-only screen for one family member from a FamilyMemberDetailState passed in whole,
 * keeping no state of its own except the list scroll position. The refresh box chooses among a
 * loading placeholder, an error view and the content list, depending on whether detail has loaded.
 * The list holds an optional error banner, a profile card with the total contribution, and then
 * either a notice that the records are private or the paged income records with a footer that
 * calls onLoadMore. Every change leaves through the three callbacks, and the caller must supply
 * the next state.
 */
package app.ui.family

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.config.CurrencyUnit
import app.ui.components.AdLazyColumn
import app.ui.components.AppCard
import app.ui.components.AppText
import app.ui.components.AvatarView
import app.ui.components.EmptyState
import app.ui.components.ErrorBanner
import app.ui.components.ErrorState
import app.ui.components.IconSet
import app.ui.components.InfoRow
import app.ui.components.PaginationFooter
import app.ui.components.SectionHeader
import app.ui.components.RefreshBox
import app.ui.components.TopBar
import app.ui.components.accessibilityLabel
import app.ui.components.contentWidth
import app.ui.components.formatPlain
import app.ui.components.formatWan
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens
import app.util.DateFormatter

/** 家庭成员详情：只读资料、累计贡献与他人收入记录。 */
@Composable
internal fun FamilyMemberDetailScreen(
    state: FamilyMemberDetailState,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit
) {
    val colors = AppTheme.colors
    // The list state is remembered across recompositions, so the scroll position survives
    // refreshes and page loads that rebuild the items.
    val listState = rememberLazyListState()
    Column(
        modifier = Modifier.fillMaxSize().background(Color.Transparent),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        TopBar(
            title = "成员贡献",
            onBack = onBack,
            testTag = "family-member-detail-screen.family-member-detail-screen.header"
        )
        // weight(1f) gives the refresh area all the height left below the top bar in the column.
        RefreshBox(
            refreshing = state.isRefreshing,
            onRefresh = onRefresh,
            modifier = Modifier.weight(1f)
        ) {
            // The placeholder appears only on the first load; once detail exists, a reload keeps
            // the old content visible and shows progress through isRefreshing instead.
            if (state.isLoading && state.detail == null) {
                EmptyState(icon = IconSet.Record)
            } else if (state.detail == null) {
                ErrorState(state.error ?: "成员记录暂不可用", onRetry = onRefresh)
            } else {
                AdLazyColumn(
                    modifier = Modifier.contentWidth().fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(
                        start = AppTheme.dimens.screenPaddingStart,
                        top = AppTheme.dimens.listPaddingVertical,
                        end = AppTheme.dimens.screenPaddingEnd,
                        bottom = AppTheme.dimens.listPaddingVertical
                    ),
                    verticalArrangement = Arrangement.spacedBy(AppTheme.dimens.listItemSpacing)
                ) {
                    // With detail already present, an error appears as a banner above the existing
                    // content rather than replacing it, for example when a refresh fails after a
                    // successful first load.
                    state.error?.let { message ->
                        item {
                            ErrorBanner(onRetry = onRefresh, message = message)
                        }
                    }
                    // The branches above leave detail non-null here, so its fields can be read
                    // directly.
                    val detail = state.detail
                    val member = detail.member
                    item {
                        AppCard(
                            testTag = "family-member-detail-screen.family-member-detail-screen.card",
                            verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceS)
                        ) {
                            androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(SizeTokens.spaceS)) {
                                AvatarView(url = CurrencyUnit.resolveUrl(member.avatarUrl), size = 40.dp)
                                Column(Modifier.weight(1f)) {
                                    // A null nickname is shown as a deactivated-user label.
                                    AppText(member.nickname ?: "已注销用户", color = colors.textPrimary, style = AppTheme.type.titleMedium)
                                    // The role label and the left marker are joined with a dot and
                                    // nulls are skipped, so a member with a role who has left
                                    // shows both parts, while a null role with isLeft false gives
                                    // an empty line.
                                    AppText(listOfNotNull(member.roleLabel, if (member.isLeft) "已退出" else null).joinToString(" · "), color = colors.textSecondary, style = AppTheme.type.bodySmall)
                                }
                            }
                            // ifBlank shows a dash whenever the formatter returns a blank string
                            // for joinedAt.
                            InfoRow("加入时间", DateFormatter.format(member.joinedAt).ifBlank { "—" })
                            AppText("累计贡献", color = colors.textSecondary, style = AppTheme.type.bodySmall)
                            // The visible text uses the formatWan form, while the accessibility
                            // label reads the formatPlain form of the same total for screen
                            // readers.
                            AppText(
                                "${member.contributedTotal.formatWan()} ${CurrencyUnit.currencySymbol}",
                                color = colors.accent,
                                style = AppTheme.type.headlineSmall,
                                modifier = Modifier.accessibilityLabel("累计贡献 ${member.contributedTotal.formatPlain()} ${CurrencyUnit.currencySymbol}")
                            )
                        }
                    }
                    item { SectionHeader("Ta 的收入：收入计入家庭") }
                    // When records are hidden, no record cards, empty state or footer are emitted,
                    // whatever state.records holds.
                    if (!detail.isRecordsVisible) {
                        item {
                            AppText("他们只允许自己查看收入记录", color = colors.textSecondary, style = AppTheme.type.bodyMedium)
                        }
                    } else {
                        // If isHistoryComplete is false, a note says that only records from after
                        // joining are listed.
                        if (!detail.isHistoryComplete) {
                            item {
                                AppText("显示加入后的记录", color = colors.textSecondary, style = AppTheme.type.bodyMedium)
                            }
                        }
                        // With no records loaded, the empty state takes the place of the cards,
                        // and the footer below is skipped too, so loading more is not offered.
                        if (state.records.isEmpty()) {
                            item { EmptyState(icon = IconSet.Record) }
                        }
                        // Cards are keyed by record id so they keep their identity when pages are
                        // appended; LazyColumn requires these keys to be unique across all loaded
                        // pages.
                        items(state.records, key = { it.id }) { record ->
                            AppCard(testTag = "family-member-detail-screen.family-member-detail-screen.card-2") {
                                androidx.compose.foundation.layout.Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(SizeTokens.spaceS)) {
                                    Column(Modifier.weight(1f)) {
                                        AppText("收入计入家庭", color = colors.accent, style = AppTheme.type.titleSmall)
                                        AppText(DateFormatter.format(record.createdAt), color = colors.textSecondary, style = AppTheme.type.bodySmall)
                                    }
                                    // Every amount gets a plus sign because each record is income
                                    // counted toward the family.
                                    AppText(
                                        "+${record.amount.formatWan()} ${CurrencyUnit.currencySymbol}",
                                        color = colors.income,
                                        style = AppTheme.type.bodySmall,
                                        modifier = Modifier.accessibilityLabel("本次贡献 ${record.amount.formatPlain()} ${CurrencyUnit.currencySymbol}")
                                    )
                                }
                            }
                        }
                        if (state.records.isNotEmpty()) {
                            item {
                                // enabled is false while a first load or a refresh runs, so a page
                                // load cannot start alongside a reload of the same data.
                                PaginationFooter(
                                    hasMore = state.hasMore,
                                    isLoadingMore = state.isLoadingMore,
                                    moreError = state.moreError,
                                    page = state.page,
                                    onLoadMore = onLoadMore,
                                    enabled = !state.isLoading && !state.isRefreshing
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/** The paging footer in the member detail's form: no paging while [enabled] is false. */
@Composable
internal fun PaginationFooter(hasMore: Boolean, isLoadingMore: Boolean, moreError: String?, page: Int, onLoadMore: () -> Unit, enabled: Boolean) =
    app.ui.components.PaginationFooter(hasMore && enabled, isLoadingMore, moreError, page, onLoadMore)

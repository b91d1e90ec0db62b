/*
 * Renders the invite-progress page: a header, then a pull-to-refresh area that shows a placeholder
 * during the initial load and otherwise a scrolling list built from InviteDetailState. buildItems
 * reads the signed-in flag, the invitee list and the error fields to decide which sections appear.
 * FriendCard draws one invitee's totals and stage progress. Data flows one way, from the state
 * object into the composables. User actions leave only through the callback parameters, so
 * loading, paging and retrying happen in whatever the caller wires to them.
 */
package app.invite

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.unit.dp
import app.config.CurrencyUnit
import app.model.InviteStage
import app.model.InviteeDetail
import app.ui.components.AdLazyColumn
import app.ui.components.KeyValueRow
import app.ui.components.AppCard
import app.ui.components.AppColorRole
import app.ui.components.AppIcons
import app.ui.components.AppText
import app.ui.components.Avatar
import app.ui.components.ConfiguredIcon
import app.ui.components.EmptyState
import app.ui.components.EmptyState2
import app.ui.components.ErrorState
import app.ui.components.IconListItem
import app.ui.components.IconSet
import app.ui.components.LocalAppMessage
import app.ui.components.NoticeBar
import app.ui.components.AppViewHeader
import app.ui.components.PaginationFooter
import app.ui.components.RefreshBox
import app.ui.components.contentWidth
import app.ui.components.formatWan
import app.ui.components.invoke
import app.ui.components.keyFor
import app.ui.theme.AppColors
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens

/**
 * The screen keeps no data of its own: it reads everything from state and reports taps through
 * callbacks, so callers must update state to see any change. onInviteClick and onLogin default to
 * no-ops, so their buttons do nothing unless a caller supplies them.
 */
@Composable
fun InviteDetailScreen(
    state: InviteDetailState,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onLoadMore: () -> Unit,
    onOpenInvite: () -> Unit,
    modifier: Modifier = Modifier,
    // Pull-to-refresh also falls back to the retry entry point when not wired separately.
    onRefresh: () -> Unit = onRetry,
    // Invite action offered on the summary card.
    onInviteClick: () -> Unit = {},
    // Action of the logged-out prompt.
    onLogin: () -> Unit = {},
) {
    val c = AppTheme.colors
    val clipboard = LocalClipboardManager.current
    val appMessage = LocalAppMessage.current
    // Remembered at screen level rather than inside the list, so the scroll position is kept even
    // while the list leaves composition because loading is true.
    val listState = rememberLazyListState()
    // Whether the user is signed in.
    val identified = state.identified
    Column(
        modifier.fillMaxSize().background(Color.Transparent),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AppViewHeader(
            "邀请进度",
            subtitle = "每一份邀请，都能看清进度。",
            onBack = onBack,
            testTag = "invite-detail-screen.invite-detail-screen.header",
        )
        // weight(1f) gives the refresh area all the height left under the header. refreshing keeps
        // the list visible during a pull, whereas loading replaces the list entirely.
        RefreshBox(refreshing = state.refreshing, onRefresh = onRefresh, modifier = Modifier.weight(1f)) {
            // While loading, no list is composed at all, so errors, the summary and pagination
            // stay hidden until loading turns false.
            if (state.loading) {
                Column(
                    Modifier.padding(
                        AppTheme.dimens.iconLg,
                        AppTheme.dimens.buttonHeight,
                        AppTheme.dimens.minTapTarget,
                        AppTheme.dimens.buttonHeight,
                    ),
                ) {
                    EmptyState(IconSet.Record)
                }
            } else AdLazyColumn(
                modifier = Modifier.contentWidth().fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(
                    AppTheme.dimens.iconLg,
                    AppTheme.dimens.buttonHeight,
                    AppTheme.dimens.minTapTarget,
                    AppTheme.dimens.avatarLg,
                ),
                verticalArrangement = Arrangement.spacedBy(AppTheme.dimens.cardMinHeight),
            ) {
                // The theme colors are read once above and passed in, because the body of this
                // LazyListScope extension is not composable; only its item lambdas are.
                buildItems(
                    state = state,
                    identified = identified,
                    onRefresh = onRefresh,
                    onInviteClick = onInviteClick,
                    onRetry = onRetry,
                    c = c,
                    onOpenInvite = onOpenInvite,
                    onLogin = onLogin,
                    onLoadMore = onLoadMore
                )
            }
        }
    }
}

/**
 * Emits items in a fixed order: page error, summary, summary error, gap, milestones, section
 * title, then either the empty prompt or the invitee cards plus footer, and the privacy notice
 * last.
 */
private fun LazyListScope.buildItems(state: InviteDetailState, identified: Boolean, onRefresh: () -> Unit, onInviteClick: () -> Unit, onRetry: () -> Unit, c: AppColors, onOpenInvite: () -> Unit, onLogin: () -> Unit, onLoadMore: () -> Unit) {
    // A page-level error goes first and retries through onRefresh, unlike the summary error below,
    // which uses onRetry.
    if (state.error != null) item { ErrorState(onRetry = onRefresh, message = state.error) }
    item {
        // Summary card; its invite action is only offered to identified users.
        InviteSummary(
            state.invite,
            identified,
            onViewFlow = if (identified) onInviteClick else null,
        )
    }

    // Read into a local val so the null check and the value handed to ErrorState come from the
    // same read.
    val summaryError = state.summaryError
    if (summaryError != null) item {
        // Summary failures are shown as an error state wired to the page-wide retry.
        ErrorState(onRetry = onRetry, message = summaryError)
    }

    item { app.ui.components.Gap(AppTheme.dimens.spaceM) }

    // Cumulative invite reward milestones, shown only to identified users.
    val milestones = state.invite?.milestones?.takeIf { identified && it.isNotEmpty() }
    // Example: two milestones, one reached and one not, become stages tagged "UNLOCKED" and
    // "LOCKED". A null invite, an empty list or a signed-out user makes milestones null, so no
    // card is shown.
    if (milestones != null) item {
        app.ui.components.AppCard(verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceS)) {
            AppText("累计邀请奖励", color = c.textPrimary, style = AppTheme.type.title)
            AppText(
                "按符合活动规则的人数核验，独立于每位好友的分档奖励。",
                color = c.textSecondary,
                style = AppTheme.type.body,
            )
            // Each milestone becomes an InviteStage of kind "INVITE_COUNT" so it reuses the
            // per-friend progress row. Stage number, threshold, amount and progress pass through
            // unchanged.
            milestones.forEach { m ->
                InviteStageProgress(
                    InviteStage(
                        m.stageNo,
                        "INVITE_COUNT",
                        m.threshold,
                        m.amount,
                        m.progress,
                        if (m.isReached) "UNLOCKED" else "LOCKED",
                    ),
                )
            }
        }
    }

    // Invitees: one card per friend.
    item {
        AppText(
            "好友奖励进度",
            color = c.textPrimary,
            style = AppTheme.type.title,
        )
    }
    // Logged-out visitors get the login prompt; identified users without invitees and without an
    // error get the invite prompt.
    if (!identified || (state.invitees.isEmpty() && state.error == null)) item {
        // Example: a signed-out user with three invitees still sees the login prompt, because
        // !identified is checked before the list.
        EmptyState2(
            if (identified) "还没有邀请记录" else "登录后查看奖励进度",
            icon = AppIcons.inviteIcon(),
            actionLabel = if (identified) "去邀请" else "去登录",
            onAction = if (identified) onOpenInvite else onLogin,
            description = "好友关联后，在这里查看每一档的完成情况。",
        )
    }
    else if (state.invitees.isNotEmpty()) {
        // When identified with no invitees but an error set, neither branch runs, and the error
        // item at the top of the list stands in for both the prompt and the cards.
        itemsIndexed(
            items = state.invitees,
            key = { index, invitee -> keyFor(invitee.userId, index) },
        ) { _, invitee -> FriendCard(invitee) }
        item {
            // This code runs only when loading is false, so in practice enabled depends on
            // refreshing alone, which blocks load-more during a pull refresh.
            PaginationFooter(
                hasMore = state.hasMore,
                page = state.page,
                loadingMore = state.loadingMore,
                moreError = state.moreError,
                onLoadMore = onLoadMore,
                enabled = !state.loading && !state.refreshing,
            )
        }
    }
    // Privacy notice about what the invite details show.
    item {
        // Always the last item, shown in every state, including signed out and error.
        NoticeBar(
            "明细只展示好友的昵称与加入时间，不展示其联系方式与收益明细。",
            tone = AppColorRole.Brand,
            icon = {
                ConfiguredIcon(
                    AppIcons.tipIcon(),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = c.iconTint,
                )
            },
        )
    }
}

/**
 * Takes only the invitee, so the card offers no actions. It reads AppTheme directly because,
 * unlike buildItems, it is composable.
 */
@Composable
private fun FriendCard(invitee: InviteeDetail) {
    // Card for a single invitee: avatar, reward totals and per-stage progress.
    app.ui.components.AppCard(testTag = "invite-detail-screen.friend-card.card") {
        app.ui.components.IconListItem(
            invitee.nickname,
            contentDescription = "分档奖励进度",
            compact = true,
            showDivider = false,
            testTag = "invite-detail-screen.friend-card.item",
            leading = {
                app.ui.components.Avatar(
                    CurrencyUnit.resolveUrl(invitee.avatarUrl),
                    size = 40.dp,
                )
            },
        )
        InviteStatus(invitee)
        Spacer(Modifier.height(12.dp))
        // Both amounts go through formatWan and get CurrencyUnit.unit appended, so the two rows
        // share one format.
        KeyValueRow("已解锁", "${formatWan(invitee.unlockedAmount)} ${CurrencyUnit.unit}")
        KeyValueRow("待解锁", "${formatWan(invitee.lockedAmount)} ${CurrencyUnit.unit}")
        // An invitee with no stages shows this hint instead of progress rows. Otherwise every
        // stage, the last one included, is followed by a small spacer.
        if (invitee.stages.isEmpty()) AppText(text = "暂无已生成的好友奖励档位", style = AppTheme.type.body, color = AppTheme.colors.textSecondary)
        invitee.stages.forEach { s ->
            InviteStageProgress(s)
            Spacer(Modifier.height(SizeTokens.spaceS))
        }
    }
}

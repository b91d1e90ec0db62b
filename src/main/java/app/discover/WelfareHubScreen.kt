package app.discover

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.model.BannerTarget
import app.model.FeatureFlags
import app.ui.components.ActionButton
import app.ui.components.AdLazyColumn
import app.ui.components.AppCard
import app.ui.components.AppIcons
import app.ui.components.IconListItem
import app.ui.components.LocalAppMessage
import app.ui.components.RefreshBox
import app.ui.components.SectionHeader
import app.ui.components.EmptyState
import app.ui.components.ListFooter
import app.ui.components.contentWidth
import app.ui.discover.WelfareCommunity
import app.ui.theme.AppTheme

/**
 * Stateless screen that draws everything from state and flags and sends every user action out
 * through the callbacks, so the caller owns all changes. The list holds up to four items in a
 * fixed order: enabled entry rows, the welfare section, an empty state when neither of those
 * shows, and a footer that is always present.
 */
@Composable
fun WelfareHubScreen(
    state: DiscoverFilter,
    flags: FeatureFlags,
    onCommunityClick: (() -> Unit)?,
    onNavigate: (String) -> Unit,
    onRefresh: () -> Unit,
    onReserve: () -> Unit,
    onClaim: (String, String) -> Unit,
    onCheck: () -> Unit,
    onDismiss: () -> Unit,
    onOpen: (String) -> Unit,
    onConsumeMessage: () -> Unit
) {
    val message = LocalAppMessage.current
    // Keyed on the message, so the effect reruns only when it changes; a null message does
    // nothing. After showing the message it calls onConsumeMessage so the caller can clear it. A
    // value left uncleared is not shown again while it stays equal.
    LaunchedEffect(state.pendingMessage) {
        state.pendingMessage?.let {
            message.show(it)
            onConsumeMessage()
        }
    }
    // Shown while refreshing, on error, or when the summary has active welfare
    val hasWelfareContent = state.isRefreshing || state.error != null || state.summary?.hasActiveWelfare() == true
    // Each triple is the target checked against the flags, the row title, and the route key passed
    // to onNavigate. Order survives the filter: with only Gift and Invite enabled, two rows remain
    // and Invite is last.
    val stages = listOf(
        Triple(BannerTarget.SignIn, "每日签到", "signIn"),
        Triple(BannerTarget.Gift, "白拿好物", "gifts"),
        Triple(BannerTarget.Ads, "激励盲盒", "rewardVideo"),
        Triple(BannerTarget.Invite, "邀请好友", "invite")
    ).filter { flags.isEnabled(it.first) }
    Column(Modifier.fillMaxSize().testTag("welfare-hub")) {
        ActionButton("福利社区", onClick = onCommunityClick)
        // The pull indicator shows only when a summary already exists, so a refresh with no
        // summary leaves it hidden.
        RefreshBox(state.isRefreshing && state.summary != null, onRefresh, Modifier.weight(1f)) {
            AdLazyColumn(Modifier.fillMaxSize().contentWidth(), contentPadding = PaddingValues(start = AppTheme.dimens.pageStart, top = AppTheme.dimens.pageTop, end = AppTheme.dimens.pageEnd, bottom = AppTheme.dimens.spacing), verticalArrangement = Arrangement.spacedBy(AppTheme.dimens.spacing)) {
                if (stages.isNotEmpty()) {
                    item {
                        AppCard(Modifier.testTag("welfare-top-entries")) {
                            // Icons are chosen by route key: "signIn" gets CheckIn, "invite" gets
                            // Invite, and "gifts" and "rewardVideo" both get Gift. isLast is true
                            // only for the final row.
                            stages.forEachIndexed { index, item ->
                                IconListItem(
                                    title = item.second,
                                    leadingIcon = if (item.third == "signIn") AppIcons.CheckIn else if (item.third == "invite") AppIcons.Invite else AppIcons.Gift,
                                    isLast = index == stages.lastIndex,
                                    onClick = { onNavigate(item.third) }
                                )
                            }
                        }
                    }
                }
                if (hasWelfareContent) {
                    item {
                        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            SectionHeader("日常补给", subtitle = "好好生活，也有小收获")
                            // All action callbacks are forwarded unchanged.
                            WelfareCommunity(state, onReserve, onClaim, onRefresh, onCheck, onDismiss, onOpen, false)
                        }
                    }
                }
                // This condition is the exact opposite of both sections showing.
                if (stages.isEmpty() && !hasWelfareContent) {
                    item { EmptyState("领取心愿", message = "心愿", description = "轻触重扫重新加算") }
                }
                item { ListFooter() }
            }
        }
    }
}

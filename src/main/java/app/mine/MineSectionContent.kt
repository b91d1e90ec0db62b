/*
 * Turns one node of the configured mine layout into zero, one or two MineSection blocks, chosen by
 * the node's simpleType. Each block is gated by MineState, the account and settings from the
 * theme's "mine" section. Every click arrives as a callback and is passed on unchanged, so this
 * code only decides what appears and in what order.
 */
package app.mine

import androidx.compose.runtime.Composable
import app.model.AppMe
import app.model.BannerTarget
import app.model.UiNode
import app.ui.components.AppIcons
import app.ui.nodes.MineSection
import app.ui.theme.AppColors

@Composable
internal fun UiNode.RenderMineSection(
    account: AppMe?,
    state: MineState,
    onLeaderboard: () -> Unit,
    onWelfare: () -> Unit,
    onReading: () -> Unit,
    onVouchers: () -> Unit,
    onSignIn: () -> Unit,
    onInvite: () -> Unit,
    onFamily: () -> Unit,
    onMessages: () -> Unit,
    onFeedback: () -> Unit,
    onChannel: () -> Unit,
    onAbout: () -> Unit,
    onSettings: () -> Unit,
    onProfile: () -> Unit,
    onAccountAction: () -> Unit,
    onRiskAction: () -> Unit,
    onAssetAction: () -> Unit,
    colors: AppColors,
    onAssetDetail: () -> Unit,
    onAssetStatus: () -> Unit,
    onRewardAction: () -> Unit,
    onSupport: (String) -> Unit,
    onTask: () -> Unit,
    onShop: () -> Unit,
    onGift: (String) -> Unit,
    onFooter: () -> Unit,
) {
    // This node's settings supply the footer flag, or the ordered entries list that the services
    // branch filters.
    val mine = settings
    // A simpleType with no matching branch renders nothing, because this when has no else branch.
    when (simpleType) {
        "support" -> if (
            state.supportDirectory.official.contacts.isNotEmpty() ||
            !state.supportDirectory.personal?.contacts.isNullOrEmpty()
        ) {
            // Shown when either contact list has entries. A null fallback counts as empty, so in
            // that case only the primary contacts decide.
            MineSection(key = "customer-support") {
                MineHeaderContent(state, onSupport).Content()
            }
        }
        "assets" -> MineSection(key = "assets") {
            MineAssetStatusContent(
                state = state,
                onRetry = onAssetStatus,
                onAssetClick = onAssetAction,
                onAssetAction = onAssetDetail,
            ).Content()
        }
        "footer" -> if (mine.readBoolean("show_brand_footer")) MineSection(key = "footer") {
            MineFooterContent(colors, onFooter)
        }
        "status" -> {
            // The profile card is always emitted for this node, even when account is null. The
            // risk card below is added only if account, its riskInfo and that info's message are
            // all non-null.
            MineSection(key = "profile") {
                MineCardBodyContent(
                    appMe = account,
                    state = state,
                    onProfileClick = onProfile,
                    onProfileAction = onAccountAction,
                    onHealthClick = onRiskAction,
                    onHealthInfo = onRiskAction,
                ).Content()
            }
            account?.risk
                ?.takeIf { it.message != null }
                ?.let {
                    MineSection(key = "risk") { MineAssetCardContent(it, colors, state, onFeedback).Content() }
                }
        }
        "new_reward" -> if (!state.isRestricted) {
            // Needs an unrestricted user and a non-null newUserReward. If either is missing, the
            // node stays empty.
            state.newUserReward?.let {
                MineSection(key = "new-user-reward") {
                    MineRewardPendingContent(it, onRewardAction).Content()
                }
            }
        }
        "services" -> {
            // Keys must match the strings in the theme's entries list. A configured key that is
            // absent from this map is dropped later by mapNotNull.
            val serviceActions = mapOf(
                "leaderboard" to MineMenu("排行榜", AppIcons.Leaderboard, onLeaderboard),
                "welfare" to MineMenu("福利社区", AppIcons.Gift, onWelfare),
                "reading_favorites" to MineMenu("阅读收藏", AppIcons.Bookmark, onReading, feature = BannerTarget.Reading),
                "vouchers" to MineMenu("兑换券", AppIcons.Gift, onVouchers),
                "sign_in" to MineMenu("签到记录", icon = AppIcons.SignIn, action = onSignIn, feature = BannerTarget.SignIn),
                "invite" to MineMenu("邀请好友", icon = AppIcons.Invite, action = onInvite, feature = BannerTarget.Invite),
                "family" to MineMenu("家庭计划", AppIcons.Group, onFamily, feature = BannerTarget.Family),
                "messages" to MineMenu("我的消息", AppIcons.Message, onMessages),
                "feedback" to MineMenu("客服与反馈", icon = AppIcons.Support, action = onFeedback, feature = BannerTarget.Feedback),
                "channel" to MineMenu("渠道管理", AppIcons.Group, onChannel),
                "about" to MineMenu("关于我们", AppIcons.Info, onAbout),
                "settings" to MineMenu("系统设置", icon = AppIcons.Settings, action = onSettings),
            )
            // A null account yields an empty set, so every unlock check below fails.
            val availableCounts = state.account?.existingFeatures ?: emptySet()
            // Record entries appear only while their feature flag is off. Task and shop also need
            // their module unlocked, and the gift entry needs a giftRecordId, which its action
            // passes to onGift.
            val countFeatures = buildList {
                if (!state.featureFlags.isEnabled(BannerTarget.Task) && "task" in availableCounts) {
                    add(MineMenu("我的任务记录", AppIcons.Records, onTask))
                }
                if (!state.featureFlags.isEnabled(BannerTarget.Shop) && "shop" in availableCounts) {
                    add(MineMenu("我的兑换订单", AppIcons.Records, onShop))
                }
                if (!state.featureFlags.isEnabled(BannerTarget.Gift)) {
                    state.account?.existingGiftActivityId?.let { giftRecordId ->
                        add(MineMenu("继续礼品打卡", icon = AppIcons.Gift, action = { onGift(giftRecordId) }))
                    }
                }
            }
            // The leaderboard entry is only offered to active members.
            val quickActionAppIds = mine.readStringList("entries")
                .filter { key ->
                    key != "leaderboard" ||
                        !state.isRestricted &&
                        state.account?.status == "ACTIVE" &&
                        state.account?.userType == "MEMBER"
                }
            // Order follows the configured list, and a key listed twice yields its menu twice. For
            // example, the entries leaderboard, channel, settings and an unknown key, for a
            // restricted user without canManageChannels, leave only settings.
            val quickActions = quickActionAppIds
                .mapNotNull { serviceActions[it] }
                .filter { menu ->
                    (menu.label != "渠道管理" || state.account?.channelIdentity?.isActiveAgentOrLeader == true) &&
                        menu.feature?.takeIf {
                            // A menu with a feature is hidden only when that flag is off and its
                            // key is not unlocked. In that case takeIf returns the feature, so the
                            // comparison with null fails. Menus without a feature always pass this
                            // check.
                            !state.featureFlags.isEnabled(it) &&
                                it.code !in availableCounts
                        } == null
                }
            // Configured quick actions come first and record entries follow. An empty result skips
            // the menus section entirely.
            val menus = quickActions + countFeatures
            if (menus.isNotEmpty()) {
                MineSection(key = "menus") {
                    // countFeatures is passed both inside menus and on its own as quickActions,
                    // with the full serviceActions map alongside.
                    MineMenuGroupsContent(
                        reader = mine,
                        menus = menus,
                        leadingMenus = countFeatures,
                        menuById = serviceActions,
                    ).Content()
                }
            }
        }
    }
}

/*
 * Builds one lazy-list item holding the mine screen. It reads the "mine" layout from the current
 * theme, hands it to RenderNodes, and draws each node passed back to the lambda through
 * RenderMineSection. The long callback list is threaded through unchanged, so a new action needs a
 * parameter both here and in RenderMineSection.
 */
package app.mine

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.model.AppMe
import app.model.BrandStyle
import app.ui.layout.NodeList
import app.ui.theme.AppColors
import app.ui.LocalBrandStyle

@Composable
internal fun LazyItemScope.renderMineSectionItem(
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
    // LocalAppTheme is read during composition, so a change to the provided theme recomposes this
    // with its layout.
    NodeList((LocalBrandStyle.current ?: BrandStyle.DEFAULT).getNodesForPage("mine")) {
        // Every argument is forwarded by name, so the order of the two parameter lists does not
        // have to match.
        it.RenderMineSection(
            account = account,
            state = state,
            onLeaderboard = onLeaderboard,
            onWelfare = onWelfare,
            onReading = onReading,
            onVouchers = onVouchers,
            onSignIn = onSignIn,
            onInvite = onInvite,
            onFamily = onFamily,
            onMessages = onMessages,
            onFeedback = onFeedback,
            onChannel = onChannel,
            onAbout = onAbout,
            onSettings = onSettings,
            onProfile = onProfile,
            onAccountAction = onAccountAction,
            onRiskAction = onRiskAction,
            onAssetAction = onAssetAction,
            colors = colors,
            onAssetDetail = onAssetDetail,
            onAssetStatus = onAssetStatus,
            onRewardAction = onRewardAction,
            onSupport = onSupport,
            onTask = onTask,
            onShop = onShop,
            onGift = onGift,
            onFooter = onFooter,
        )
    }
}

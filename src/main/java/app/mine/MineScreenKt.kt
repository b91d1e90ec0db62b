/*
 * The mine tab's screen: the header with scan and settings, then under pull-to-refresh one lazy
 * item holding the brand style's mine sections. Every resume after the first refreshes silently,
 * and a message from the state is shown once and then consumed.
 */
package app.mine

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import app.ui.components.AppIconButton
import app.ui.components.AppIcons
import app.ui.components.AppNavBar
import app.ui.components.ContentType
import app.ui.components.ExitBackHandler
import app.ui.components.LocalAppMessage
import app.ui.components.RefreshBox
import app.ui.theme.AppTheme

/**
 * Lays out the mine tab: a nav bar with scan and settings buttons, then a pull-to-refresh area
 * holding one lazy item that draws the mine sections from MineState. Every navigation and action
 * is passed through as a callback, and the screen itself changes no data. Every resume after the
 * first triggers a silent refresh. A message in the state is shown through LocalAppMessage, and
 * then onConsumeMessage is called so the caller can clear it. Back on this tab is handled by
 * ExitBackHandler, which finishes the hosting activity.
 */
@Composable
fun MineScreen(
    state: MineState,
    onRefresh: () -> Unit,
    onSilentRefresh: () -> Unit,
    onRetry: () -> Unit,
    onOpenWallet: () -> Unit,
    onOpenLedger: () -> Unit,
    onOpenWechatBind: () -> Unit,
    onOpenFamily: () -> Unit,
    onOpenMessages: () -> Unit,
    onOpenFeedback: () -> Unit,
    onOpenBindPhone: () -> Unit,
    onOpenLogin: () -> Unit,
    onOpenSettings: () -> Unit,
    onCheckUpdate: () -> Unit,
    onOpenNewUserReward: () -> Unit,
    onOpenProfileEdit: () -> Unit,
    onConsumeMessage: () -> Unit,
    modifier: Modifier = Modifier,
    onOpenSignIn: () -> Unit,
    onOpenInvite: () -> Unit,
    onOpenAbout: () -> Unit,
    onOpenChannel: () -> Unit,
    onScan: () -> Unit,
    onOpenLeaderboard: () -> Unit,
    onOpenReadingFavorites: () -> Unit,
    onOpenGiftVouchers: () -> Unit,
    onOpenEnrollments: () -> Unit,
    onOpenShopOrders: () -> Unit,
    onOpenGift: (String) -> Unit,
    onOpenWelfare: () -> Unit,
    onOpenSupport: (String) -> Unit,
) {
    // The cast yields null when the context is not an Activity, and then back does nothing.
    val activity = LocalContext.current as? Activity
    ExitBackHandler(ContentType.Mine) { activity?.finish() }
    // The first resume comes with the first load; each later one refreshes silently.
    val firstResume = rememberSaveable { mutableStateOf(true) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        if (firstResume.value) firstResume.value = false else onSilentRefresh()
    }
    val notify = LocalAppMessage.current
    // Keyed on the message, the effect runs again only when the message value changes.
    LaunchedEffect(state.message) {
        // A null message does nothing.
        val message = state.message ?: return@LaunchedEffect
        notify.show(message)
        // Consuming after showing lets the caller clear the message, so the same text is not
        // raised again.
        onConsumeMessage()
    }
    val colors = AppTheme.colors
    Column(modifier.fillMaxSize().background(Color.Transparent)) {
        AppNavBar(
            title = "我的",
            modifier = Modifier.testTag("mine-screen.mine-screen.header"),
            actions = {
                AppIconButton(AppIcons.Scan, "扫一扫", onScan)
                AppIconButton(AppIcons.Settings, "系统设置", onOpenSettings)
            },
        )
        // The weight gives the refresh area all the height left under the nav bar.
        RefreshBox(state.refreshing, onRefresh, Modifier.weight(1f).fillMaxWidth()) {
            LazyColumn(
                contentPadding = PaddingValues(
                    start = AppTheme.spacing.pageStart,
                    end = AppTheme.spacing.pageEnd,
                    top = AppTheme.spacing.pageTop,
                    bottom = AppTheme.spacing.pageBottom,
                ),
            ) {
                // The whole page is one item with the fixed key "mine", so its state stays
                // attached to it across recompositions.
                item(key = "mine") {
                    renderMineSectionItem(
                        account = state.me,
                        state = state,
                        onLeaderboard = onOpenLeaderboard,
                        onWelfare = onOpenWelfare,
                        onReading = onOpenReadingFavorites,
                        onVouchers = onOpenGiftVouchers,
                        onSignIn = onOpenSignIn,
                        onInvite = onOpenInvite,
                        onFamily = onOpenFamily,
                        onMessages = onOpenMessages,
                        onFeedback = onOpenFeedback,
                        onChannel = onOpenChannel,
                        onAbout = onOpenAbout,
                        onSettings = onOpenSettings,
                        onProfile = onOpenProfileEdit,
                        onAccountAction = if (state.me?.isGuest != false) onOpenLogin else onOpenWechatBind,
                        onRiskAction = onOpenFeedback,
                        onAssetAction = onOpenWallet,
                        colors = colors,
                        onAssetDetail = onOpenLedger,
                        onAssetStatus = onRetry,
                        onRewardAction = onOpenNewUserReward,
                        onSupport = onOpenSupport,
                        onTask = onOpenEnrollments,
                        onShop = onOpenShopOrders,
                        onGift = onOpenGift,
                        onFooter = onCheckUpdate,
                    )
                }
            }
        }
    }
}

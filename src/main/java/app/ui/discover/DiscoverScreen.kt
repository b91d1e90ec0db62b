/*
 * Builds the Discover tab in Jetpack Compose. DiscoverScreen reads theme, config, session and
 * balance visibility from composition locals, and turns state changes and lifecycle resumes into
 * calls on the caller's callbacks. It then lays out a nav bar above a pull-to-refresh LazyColumn
 * whose main item is the home template. DiscoverTiles turns a GridMenu's item keys into tappable
 * tiles, keeping only those that isTileEnabled allows for the state's entitlements, and shows them
 * as a list or a fixed-column grid. DiscoverNoticeTicker shows one notice at a time and advances
 * every four seconds.
 */
package app.ui.discover

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.R
import app.cache.LocalAppConfig
import app.cache.LocalSessionManager
import app.cache.LocalShowBalance
import app.model.BenefitType
import app.model.DiscoveryBanner
import app.model.GridMenu
import app.model.NoticeItem
import app.theme.AppDimens
import app.theme.AppTheme
import app.ui.components.AppCard
import app.ui.components.AppIcons
import app.ui.components.AppNavBar
import app.ui.components.AppText
import app.ui.components.IconTile
import app.ui.components.LocalNavigationStatus
import app.ui.components.NoticeBar
import app.ui.components.RefreshBox
import app.ui.components.appBarBox
import app.ui.components.appClickable
import kotlinx.coroutines.delay
import kotlin.math.min

/**
 * Stateless screen: all data comes from state and welfareState, and every user action goes out
 * through a callback. onOpenTaskLabel and onOpenTaskItem default to lambdas that call onOpenTasks
 * and ignore their argument, while onOpenTaskList defaults to onOpenTasks itself.
 */
@Composable
fun DiscoverScreen(
    state: DiscoverState,
    onRefresh: () -> Unit,
    onOpenWallet: () -> Unit,
    onOpenLedger: () -> Unit,
    onOpenScan: () -> Unit,
    onOpenMessages: () -> Unit,
    onOpenArticle: (String) -> Unit,
    onOpenReading: () -> Unit,
    onOpenTasks: () -> Unit,
    onOpenSignIn: () -> Unit,
    onOpenInvite: () -> Unit,
    onOpenShop: () -> Unit,
    onOpenProduct: (String) -> Unit,
    onConsumeMessage: () -> Unit,
    onSilentRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    onOpenTaskLabel: (String) -> Unit = { onOpenTasks() },
    onOpenBalance: () -> Unit = {},
    onOpenDetail: () -> Unit = {},
    onOpenHelp: () -> Unit = {},
    onOpenTaskItem: (String) -> Unit = { onOpenTasks() },
    onOpenTaskList: () -> Unit = onOpenTasks,
    onOpenSearch: () -> Unit = {},
    welfareState: WelfareState = WelfareState(),
    onOpenFamily: () -> Unit = {},
    onOpenEntry: (String, String) -> Unit = { _, _ -> },
    onOpenMall: () -> Unit = {},
    onOpenGift: () -> Unit = {},
    onOpenSection: (String) -> Unit = {},
    onOpenHelpCenter: () -> Unit = {},
    onOpenSupport: () -> Unit = {},
    onOpenInbox: () -> Unit = {},
    onOpenNotice: ((String) -> Unit)? = null,
    onOpenNavItem: (DiscoveryBanner) -> Unit = {},
) {
    val colors = AppTheme.colors
    val messageState = LocalNavigationStatus.current
    val config = LocalAppConfig.current
    // Runs again only when pendingMessage changes to a different value, so a null does nothing and
    // an unchanged message is not shown twice. After showing it, the screen calls onOpenSupport.
    LaunchedEffect(welfareState.pendingMessage) {
        welfareState.pendingMessage?.let {
            messageState.show(it)
            onOpenSupport()
        }
    }
    val showBalance = LocalShowBalance.current
    val session = LocalSessionManager.current.currentSession
    // Calls onOpenInbox on first composition and again whenever the app config or the current
    // session object changes.
    LaunchedEffect(config, session) {
        onOpenInbox()
    }
    // The message is shown once, and then onConsumeMessage lets the caller clear it. If the caller
    // leaves the same message in state, the key does not change and it is not shown again.
    LaunchedEffect(state.message) {
        val message = state.message
        if (message != null) {
            messageState.show(message)
            onConsumeMessage()
        }
    }
    // Saved across recreation, so after a configuration change the flag stays false and the next
    // resume counts as a later one, triggering a silent refresh.
    val isFirstResume = rememberSaveable {
        mutableStateOf(true)
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // A newly added lifecycle observer is replayed the events up to the owner's current state. An
    // already resumed screen therefore gets ON_RESUME at once, and the flag absorbs that first
    // one. Keying on lifecycleOwner re-registers the observer if the owner changes, and onDispose
    // unregisters it so the old owner keeps no reference to this callback.
    DisposableEffect(lifecycleOwner) {
        // The first resume is the initial display; only later resumes trigger a silent refresh.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                if (isFirstResume.value) {
                    isFirstResume.value = false
                } else {
                    onSilentRefresh()
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    Column(modifier = modifier.fillMaxSize().background(Color.Transparent),
        horizontalAlignment = Alignment.CenterHorizontally) {
        // The wallet action and the top panel both route to onOpenWallet.
        AppNavBar(title = stringResource(R.string.discover_title),
            subtitle = stringResource(R.string.discover_subtitle),
            testTag = "discover-screen.discover-screen.header",
            actions = mapOf("wallet" to onOpenWallet),
        ) {
            DiscoverTopPanel(state, onOpenWallet)
        }
        // weight(1f) gives the refresh area all the height left below the nav bar.
        RefreshBox(isRefreshing = state.isRefreshing,
            onRefresh = onRefresh,
            modifier = Modifier.weight(1f).fillMaxWidth()) {
            LazyColumn(modifier = Modifier.appBarBox(),
                contentPadding = PaddingValues(start = AppTheme.spacing.contentStart,
                    top = AppTheme.spacing.contentTop,
                    end = AppTheme.spacing.contentEnd,
                    bottom = AppTheme.spacing.contentBottom)) {
                // The balance error row appears only when balances are visible and an error is
                // present. Its stable key keeps list positions steady when it comes and goes.
                if (showBalance && state.balanceError != null) {
                    item(key = "header-balance-error") {
                        DiscoverBalanceError(onRefresh, state)
                    }
                }
                // The whole home template is a single lazy item, so it composes as one unit rather
                // than row by row.
                item(key = "home-template") {
                    DiscoverHomeTemplateTab(
                        config,
                        state,
                        welfareState,
                        onOpenTaskLabel,
                        onOpenArticle,
                        onOpenProduct,
                        onOpenTasks,
                        onOpenReading,
                        onOpenShop,
                        onOpenNavItem,
                        onRefresh,
                        onOpenSignIn,
                        onOpenNotice,
                        onOpenMessages,
                        onOpenFamily,
                        onOpenEntry,
                        onOpenMall,
                        onOpenGift,
                        onOpenHelpCenter,
                        onOpenSection,
                        onOpenSearch,
                        onOpenInvite,
                        onOpenHelp,
                        onOpenTaskList,
                        colors,
                    )
                }
            }
        }
    }
}

/**
 * Each tile's onClick is one of the callbacks passed in. The "video" key opens onVideo and is
 * gated by the task entitlement.
 */
@Composable
private fun DiscoverTiles(
    gridMenu: GridMenu,
    state: DiscoverState,
    onReading: () -> Unit,
    onShop: () -> Unit,
    onInvite: () -> Unit,
    onFamily: () -> Unit,
    onTask: () -> Unit,
    onSignIn: () -> Unit,
    onVideo: () -> Unit,
) {
    val colors = AppTheme.colors
    val icons = AppIcons
    // Fixed catalogue of every possible tile, looked up by the keys the menu config lists.
    val allTiles = mapOf("reading" to DiscoverTile("阅读知识", icons.READ, onReading),
        "shop" to DiscoverTile("好物商城", icons.SHOP, onShop),
        "invite" to DiscoverTile("邀请好友", icons.GIFT, onInvite),
        "family" to DiscoverTile("家庭计划", icons.FAMILY_INVITE, onFamily),
        "task" to DiscoverTile("任务中心", icons.GLOBE, onTask),
        "sign_in" to DiscoverTile("每日签到", icons.CALENDAR, onSignIn),
        "video" to DiscoverTile("激励盲盒", icons.PLAY, onVideo))
    // Tile order follows the config's "items" list. Keys missing from the catalogue are dropped,
    // because isTileEnabled returns false for them, and a key listed twice yields two tiles.
    val labels = gridMenu.stringList("items")
    val tiles = labels.filter { key ->
        isTileEnabled(key, state)
    }.mapNotNull { key -> allTiles[key] }
    // Uses the menu's own item_gap when set and falls back to the shared spacing token. The same
    // gap separates rows and the tiles within a row.
    val itemGap = gridMenu.floatValue("item_gap", LocalAppConfig.current.spacingTokens.dimension("item_gap")).dp
    // Large font scales get at most two columns.
    val cols = if (LocalDensity.current.fontScale >= 1.5f) min(2, gridMenu.columns) else gridMenu.columns
    AppCard(modifier = Modifier.testTag("discover-menu-card"),
        testTag = "discover-screen.discover-tiles.card",
        verticalArrangement = Arrangement.spacedBy(itemGap),
    ) {
        // Only the exact mode "list" gives full-width rows. Any other value, including a missing
        // one, gives the grid.
        if (gridMenu.stringValue("mode") == "list") {
            for (tile in tiles) {
                Row(modifier = Modifier.fillMaxWidth()
                    .heightIn(min = AppDimens.listItemMinHeight)
                    .appClickable(onClick = tile.onClick),
                    horizontalArrangement = Arrangement.spacedBy(AppDimens.listItemSpacing),
                    verticalAlignment = Alignment.CenterVertically) {
                    Box(modifier = Modifier.size(40.dp).background(colors.tileBackground,
                        RoundedCornerShape(LocalAppConfig.current.spacingTokens.dimension("input_radius").dp)),
                        contentAlignment = Alignment.Center) {
                        Icon(imageVector = tile.icon,
                            contentDescription = null,
                            modifier = Modifier.size(21.dp),
                            tint = colors.tileIcon)
                    }
                    AppText(text = tile.label,
                        color = colors.textPrimary,
                        style = AppTheme.typography.body,
                    )
                }
            }
        } else {
            // chunked requires cols to be positive. For example, 5 tiles with 3 columns give rows
            // of 3 and 2.
            for (rowTiles in tiles.chunked(cols)) {
                Row(horizontalArrangement = Arrangement.spacedBy(itemGap),
                    verticalAlignment = Alignment.Top) {
                    for (tile in rowTiles) {
                        IconTile(tile.label,
                            tile.icon,
                            colors.tileIcon,
                            colors.tileBackground,
                            tile.onClick,
                            Modifier.weight(1f),
                        )
                    }
                    // Pad an incomplete last row so tiles keep the same width.
                    repeat(cols - rowTiles.size) {
                        // Each spacer carries the same weight as a tile, so in the 5-tile,
                        // 3-column example the second row gets one spacer and its two tiles keep a
                        // third of the width each.
                        Spacer(modifier = Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

/**
 * notices must not be empty: with an empty list, lastIndex is -1 and coerceIn(0, -1) throws.
 */
@Composable
private fun DiscoverNoticeTicker(notices: List<NoticeItem>, onNoticeTapped: (String) -> Unit) {
    // Keyed on notices, so a new list restarts the ticker at the first notice.
    var index by remember(notices) { mutableIntStateOf(0) }
    LaunchedEffect(notices) {
        // With zero or one notice there is nothing to rotate, so no timer loop starts.
        if (notices.size <= 1) {
            return@LaunchedEffect
        }
        while (true) {
            delay(4000L)
            // Wraps around: with 3 notices the index goes 0, 1, 2, 0. The loop stops only when the
            // effect is cancelled, which happens when the ticker leaves composition or notices
            // changes.
            index = (index + 1) % notices.size
        }
    }
    // Clamps the index in case it is out of range for the current list before the reset takes
    // effect.
    val current = notices[index.coerceIn(0, notices.lastIndex)]
    // A blank or null summary becomes null, so the bar shows only the headline.
    NoticeBar(headline = current.title,
        subtitle = current.summary?.takeIf { it: String ->
            !it.isBlank()
        },
        leading = AppIcons.ANNOUNCEMENT,
        onClick = { onNoticeTapped(current.id) },
    )
}

/**
 * Maps a tile key to the entitlement that unlocks it. Any key not listed here is never shown.
 */
private fun isTileEnabled(key: String, state: DiscoverState): Boolean = when (key) {
    "family" -> state.entitlements.has(BenefitType.Family)
    "invite" -> state.entitlements.has(BenefitType.Invite)
    "shop" -> state.entitlements.has(BenefitType.Shop)
    // The video tile is unlocked together with the task center.
    "task", "video" -> state.entitlements.has(BenefitType.Task)
    "reading" -> state.entitlements.has(BenefitType.Reading)
    "sign_in" -> state.entitlements.has(BenefitType.SignIn)
    else -> false
}

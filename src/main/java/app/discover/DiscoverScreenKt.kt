/*
 * Builds the discover tab in Jetpack Compose. DiscoverScreen shows one-shot messages and triggers
 * refreshes from the lifecycle, then lays out a header and a pull-to-refresh list whose body is
 * handed to DiscoverHomeItem. DiscoverTiles turns a configured key list into shortcut tiles:
 * each key passes through isTileVisible against the feature flags in DiscoverState before it is
 * mapped to a destination. DiscoverNoticeTicker cycles through notices on a timer. None of these
 * functions change state themselves; every change goes back to the caller through callbacks such
 * as onConsumeMessage or onSilentRefresh.
 */
package app.discover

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
import com.ad.app.R
import app.model.BlockKind
import app.model.ContentMessage as Notice
import app.model.DiscoveryBanner
import app.model.ModuleConfig
import app.model.headerPage
import app.theme.AppDimens
import app.ui.LocalBrandStyle
import app.ui.LocalShowBalance
import app.ui.LocalTokens
import app.ui.components.AppCard
import app.ui.components.AppIcons
import app.ui.components.AppNavBar
import app.ui.components.AppText
import app.ui.components.LocalAppMessage
import app.ui.components.NoticeStrip
import app.ui.components.RefreshBox
import app.ui.components.TileButton
import app.ui.components.contentWidth
import app.ui.components.pressable
import kotlinx.coroutines.delay
import app.ui.theme.AppTheme

/**
 * Most callbacks pass straight through to the home sections (DiscoverHomeItem). The defaults for
 * onOpenTask and onOpenCourse ignore their string argument and call onOpenTasks.
 */
@Composable
fun DiscoverScreen(
    uiState: DiscoverState, onRefresh: () -> Unit, onOpenWallet: () -> Unit,
    onOpenWalletTx: () -> Unit, onOpenScan: () -> Unit,
    onOpenMessages: () -> Unit, onOpenArticle: (String) -> Unit, onOpenLearn: () -> Unit,
    onOpenTasks: () -> Unit, onOpenSignIn: () -> Unit, onOpenInvite: () -> Unit,
    onOpenShopTab: () -> Unit, onOpenProduct: (String) -> Unit,
    onConsumeMessage: () -> Unit, onEnsureLoggedIn: () -> Unit, modifier: Modifier = Modifier,
    onOpenTask: (String) -> Unit = { onOpenTasks() }, onOpenFamily: () -> Unit = {}, onOpenProfileEdit: () -> Unit = {},
    onBannerClick: () -> Unit = {}, onOpenCourse: (String) -> Unit = { onOpenTasks() }, onSmartClaim: () -> Unit = onOpenTasks,
    onOpenGifts: () -> Unit = {}, onOpenWelfare: () -> Unit = {},
    welfareState: DiscoverFilter = DiscoverFilter(false),
    onReserve: () -> Unit = {},
    onClaim: (String, String) -> Unit = { _, _ -> },
    onWelfareRefresh: () -> Unit = {}, onWelfareCheckEligibility: () -> Unit = {}, onWelfareOpenPage: (String) -> Unit = {},
    onDismiss: () -> Unit = {}, onConsumeWelfareMessage: () -> Unit = {}, onSmartRefresh: () -> Unit = {},
    onOpenMessageWithId: ((String) -> Unit)? = null,
    onOpenBanner: (DiscoveryBanner) -> Unit = {},
) {
    val colors = AppTheme.colors
    val messageHost = LocalAppMessage.current
    val theme = LocalBrandStyle.current

    // Keyed on welfareState.message, so the effect restarts only when the message value changes. A
    // new message equal to the current one is not shown again. onConsumeWelfareMessage runs after
    // show returns.
    LaunchedEffect(welfareState.message) {
        val message = welfareState.message
        if (message != null) {
            messageHost.show(message)
            onConsumeWelfareMessage()
        }
    }
    val showBalance = LocalShowBalance.current
    val account = LocalTokens.current.userId
    // Runs on first composition and again each time the theme or the session account changes,
    // calling onSmartRefresh every time.
    LaunchedEffect(theme, account) {
        onSmartRefresh()
    }
    // Same pattern as the filter message: the message is shown, then onConsumeMessage tells the
    // caller it was used. The effect only fires again once state.message changes to a different
    // value.
    LaunchedEffect(uiState.message) {
        val message = uiState.message
        if (message != null) {
            messageHost.show(message)
            onConsumeMessage()
        }
    }

    // 首次 ON_RESUME 不刷新，之后每次回到前台时静默刷新
    var isFirstResume by rememberSaveable { mutableStateOf(true) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner: if the owner changes, the old observer is removed and a new
    // one is added. addObserver replays events up to the current state, so registering while
    // already resumed delivers an ON_RESUME at once.
    DisposableEffect(lifecycleOwner) {
        // The lambda reads and writes the delegated isFirstResume state, so each event sees the
        // current value, not the value captured at registration.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                if (isFirstResume) {
                    isFirstResume = false
                } else {
                    onEnsureLoggedIn()
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    Column(
        modifier = modifier.fillMaxSize().background(Color.Transparent),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        AppNavBar(
            title = stringResource(R.string.tab_discover),
            subtitle = stringResource(R.string.tab_discover_desc),
            modifier = Modifier.testTag("discover-screen.discover-screen.header"),
            menus = mapOf("wallet" to onOpenWallet),
            actions = { DiscoverCoinBalance(uiState, onOpenWallet) },
        )
        // weight(1f) gives the refresh area all the Column height left below the nav bar.
        RefreshBox(uiState.isRefreshing, onRefresh, Modifier.weight(1f).fillMaxWidth()) {
            LazyColumn(
                modifier = Modifier.contentWidth(),
                contentPadding = PaddingValues(
                    start = AppTheme.spacing.pageStart,
                    end = AppTheme.spacing.pageEnd,
                    top = AppTheme.spacing.pageTop,
                    bottom = AppTheme.spacing.pageBottom,
                ),
            ) {
                // The error row appears only when balances are shown and an error exists. Stable
                // keys keep item identity when this row comes and goes.
                if (showBalance && uiState.balanceError != null) {
                    item(key = "header-balance-error") {
                        DiscoverItemBlock(onRefresh, uiState).renderItem(this)
                    }
                }
                // The whole template is a single lazy item, so it is composed as one unit rather
                // than section by section.
                DiscoverHomeItem(
                    state = uiState, filter = welfareState, config = theme ?: app.model.BrandStyle.DEFAULT,
                    onOpenTask = onOpenTask, onOpenArticle = onOpenArticle, onOpenProduct = onOpenProduct,
                    onTasks = onOpenTasks, onReading = onOpenLearn, onProducts = onOpenShopTab,
                    onWelfareMore = onOpenWelfare, onCarouselSelect = onOpenBanner, onRetry = onRefresh,
                    onSignIn = onOpenSignIn, onItemId = onOpenMessageWithId, onItemFallback = onOpenMessages,
                    onWelfareTap = onReserve, onWelfareRecord = onClaim, onWelfareMeal = onWelfareRefresh,
                    onWelfareWater = onWelfareCheckEligibility, onWelfareCoin = onDismiss,
                    onWelfareSelect = onWelfareOpenPage, onGiftClick = onOpenGifts, onMenuTap = onOpenInvite,
                    onMenuOpen = onOpenFamily, onMenuMore = onSmartClaim, colors = colors,
                )
            }
        }
    }
}

/**
 * 快捷入口：按配置 `items` 的顺序渲染可见入口；`mode` 为 list 时逐行列表，否则按列数分行网格。
 * 字体缩放 ≥ 1.5 时网格最多 2 列。
 */
@Composable
fun DiscoverTiles(
    items: ModuleConfig,
    state: DiscoverState,
    onOpenReading: () -> Unit,
    onOpenShop: () -> Unit,
    onOpenInvite: () -> Unit,
    onOpenFamily: () -> Unit,
    onOpenTasks: () -> Unit,
    onOpenSignIn: () -> Unit,
    onOpenRewardBox: () -> Unit,
) {
    val colors = AppTheme.colors
    // Keys must match the strings in the section's "items" config; any key not in this map
    // produces no tile. The map is rebuilt on every composition.
    val destinations = mapOf(
        "reading" to TileEntry(label = "阅读知识", icon = AppIcons.Reading, onClick = onOpenReading),
        "shop" to TileEntry(label = "好物商城", icon = AppIcons.Shop, onClick = onOpenShop),
        "invite" to TileEntry(label = "邀请好友", icon = AppIcons.Invite, onClick = onOpenInvite),
        "family" to TileEntry(label = "家庭计划", icon = AppIcons.Family, onClick = onOpenFamily),
        "task" to TileEntry(label = "任务中心", icon = AppIcons.Task, onClick = onOpenTasks),
        "sign_in" to TileEntry(label = "每日签到", icon = AppIcons.SignIn, onClick = onOpenSignIn),
        "video" to TileEntry(label = "激励盲盒", icon = AppIcons.Video, onClick = onOpenRewardBox)
    )
    // Config order is kept and duplicate keys give duplicate tiles. For example,
    // ["shop","video","foo"] with Ads off keeps only the shop tile, because "video" fails its flag
    // and "foo" is never visible.
    val orderedEntries = items.readStringList("items").filter { isTileVisible(key = it, state = state) }.mapNotNull { destinations[it] }
    // Uses the section's item_gap, falling back to the theme's item_gap, and treats the value as
    // dp. The same gap spaces rows and tiles.
    val itemGap = items.dimension("item_gap", LocalBrandStyle.current.headerPage.dimen("item_gap")).dp
    // Example: a font scale of 1.6 with 4 configured columns gives 2. With 1 column, minOf keeps
    // 1.
    val columns = if (LocalDensity.current.fontScale >= 1.5f) minOf(2, items.columnCount) else items.columnCount
    AppCard(
        modifier = Modifier.testTag("discover-menu-card"),
        testTag = "discover-screen.discover-tiles.card",
        verticalArrangement = Arrangement.spacedBy(itemGap),
    ) {
        // Any other mode, including a missing one, renders the grid.
        if (items.readString("mode") == "list") {
            orderedEntries.forEach { entry ->
                Row(
                    modifier = Modifier.fillMaxWidth().heightIn(min = AppDimens.listRowMinHeight).pressable(entry.onClick),
                    horizontalArrangement = Arrangement.spacedBy(AppDimens.rowGap),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier = Modifier.size(40.dp).background(
                            color = colors.primaryContainer,
                            shape = RoundedCornerShape(LocalBrandStyle.current.headerPage.dimen("input_radius").dp),
                        ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(imageVector = entry.icon, contentDescription = null, modifier = Modifier.size(21.dp), tint = colors.primary)
                    }
                    AppText(
                        text = entry.label, color = colors.onSurface, style = AppTheme.type.body
                    )
                }
            }
        } else {
            // Example: 5 entries and 4 columns give rows of 4 and 1. The second row then adds 3
            // spacers.
            orderedEntries.chunked(columns).forEach { rowEntries ->
                Row(horizontalArrangement = Arrangement.spacedBy(itemGap), verticalAlignment = Alignment.Top) {
                    rowEntries.forEach { entry ->
                        TileButton(entry.label, entry.icon, colors.primary, colors.primaryContainer, entry.onClick, Modifier.weight(1f))
                    }
                    // 末行不足列数时用空白占位，保持等宽
                    repeat(columns - rowEntries.size) {
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

/** 公告条：多条时每 4 秒轮播一条；点击 onOpen(notice.id)。 */
@Composable
fun DiscoverNoticeTicker(notices: List<Notice>, onOpen: (String) -> Unit) {
    // Keyed on notices, so a new list resets the index to 0.
    var tickerIndex by remember(notices) { mutableIntStateOf(0) }
    // With zero or one notice the effect ends at once and no timer runs. The loop stops only when
    // the effect is cancelled, either by a new list or by leaving composition.
    LaunchedEffect(notices) {
        if (notices.size <= 1) return@LaunchedEffect
        while (true) {
            delay(4000L)
            // Wraps around the list. With 3 notices the index goes 0, 1, 2, 0.
            tickerIndex = (tickerIndex + 1) % notices.size
        }
    }
    // The clamp keeps the index inside the current list. Indexing this way expects at least one
    // notice.
    val current = notices[tickerIndex.coerceIn(0, notices.lastIndex)]
    val title = current.title
    // A blank body becomes null, so the strip gets no description instead of an empty one.
    val bodyText = current.summary?.takeIf { !it.isBlank() }
    NoticeStrip(
        title = title, description = bodyText, icon = AppIcons.Notice,
        onClick = { onOpen(current.id) },
    )
}

/**
 * Each tile key is tied to one feature flag; "video" checks Feature.Ads. Unknown keys return
 * false, so a configured key with no flag here never shows.
 */
fun isTileVisible(key: String, state: DiscoverState): Boolean = when (key) {
    "family" -> state.features.isEnabled(BlockKind.Family)
    "invite" -> state.features.isEnabled(BlockKind.Invite)
    "shop" -> state.features.isEnabled(BlockKind.Shop)
    "task" -> state.features.isEnabled(BlockKind.Task)
    "video" -> state.features.isEnabled(BlockKind.Ads)
    "reading" -> state.features.isEnabled(BlockKind.Reading)
    "sign_in" -> state.features.isEnabled(BlockKind.SignIn)
    else -> false
}

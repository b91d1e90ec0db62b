/*
 * Builds the app's navigation shell: one NavHost with every route, wrapped in the banners,
 * dialogs, floating button and message host that sit around it. AppNav turns page config and
 * feature gates into a set of mounted tab routes. That set drives tab switching in
 * navigateToRoute, the keep-alive wrapping in ModuleTabHost, the fade-or-slide choice in the
 * transition helpers, and quick actions. Session, network, account, invite and update flows are
 * collected as state here, and they decide which dialogs show. Screens reach navigation, messages,
 * scroll offset and reward state through composition locals provided here, not through parameters.
 */
package app.nav

import android.util.Log
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import config.FeatureGate
import config.PageConfig
import guide.InviteBindDialog
import guide.NewUserGuide
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import locals.LocalAppContainer
import locals.LocalNetworkAvailable
import locals.LocalPageConfig
import reader.ReadingPanel
import app.theme.AppDimens
import theme.AppMotion
import theme.AppTheme
import ui.AppButton
import ui.AppDialog
import ui.AppMessageHost
import app.ui.components.AppMessageState
import app.ui.components.AppText
import app.ui.components.ButtonVariant
import app.ui.components.ContentType
import ui.LoadingOverlay
import ui.LocalMessageState
import ui.LocalNavigateBack
import ui.LocalOpenTarget
import ui.LocalReporter
import ui.LocalRewardHostState
import ui.LocalScrollOffset
import ui.OfflineBanner
import ui.QuickAction
import ui.QuickActionType
import ui.RewardEventObserver
import app.ui.components.RewardFab
import app.ui.components.RewardHostState
import ui.RewardResultDialog
import ui.ScrollOffsetState
import ui.TabKeepAlive
import ui.contentTypeOf
import ui.featureForTarget
import ui.requiredFeature
import updatedialog.UpdateDialog

/**
 * Routes here always get the fade-only transition, whether or not they are mounted as tabs,
 * because isRootSwitch checks this set before the mounted tab routes.
 */
val TOP_LEVEL_ROUTES = setOf("splash", "home", "tasks", "mine")

/**
 * Goes back as configured in the current page's "back" entry; falls back to [fallback]
 * (or "home" when the configured target's feature is disabled).
 */
fun NavHostController.handleBackTarget(
    fallback: String = "home",
    pageConfig: PageConfig? = null,
    featureGate: FeatureGate? = null
) {
    // The page key comes from the route pattern of the current entry, such as "article/{id}", not
    // from the filled-in path. With no pageConfig, or no current entry, every later value is null
    // and the plain fallback path below is used.
    val pageKey = currentBackStackEntry?.destination?.route?.let { route -> pageConfig?.pageKeyOf(route) }
    val back = pageKey?.let { key -> pageConfig?.pageJson(key) }?.optJSONObject("back")
    // A "back" object with no "target" key leaves target null, so the destination stays at
    // fallback unless the target path below applies.
    val target = back?.takeIf { it.has("target") }?.getString("target")
    // This is true only when the target maps to a feature and the gate reports it disabled. A
    // target with no feature, or a null featureGate, gives false, because null == false is false.
    val featureDisabled = target?.let { featureForTarget(it) }
        ?.let { feature -> featureGate?.isEnabled(feature) == false } ?: false
    var destination = fallback
    if (featureDisabled) {
        // A disabled feature sends the user to "home" even when the caller passed another
        // fallback. This keeps back navigation from reopening a gated screen.
        destination = "home"
    } else if (target != null) {
        // If resolveRoute returns null, the destination stays at fallback.
        pageConfig?.resolveRoute(target)?.let { destination = it }
    }
    // In "target" mode, back goes to a fixed destination instead of the previous entry. Example:
    // with stack home → tasks → task/{id} and a resolved destination of "tasks", the pop succeeds
    // and leaves tasks on top.
    if (back?.optString("mode") == "target") {
        if (!popBackStack(destination, inclusive = false)) {
            // The destination is not on the stack, so it replaces the current entry. The popUpTo
            // on the current destination id, or on the whole graph when there is none, removes
            // that entry before the new one is pushed.
            navigate(destination) {
                launchSingleTop = true
                popUpTo(currentDestination?.id ?: graph.id) { inclusive = true }
            }
        }
    } else if (!popBackStack()) {
        // Any mode other than "target" acts as an ordinary back. Navigating to the destination
        // only happens when popBackStack reports that it could not pop, so a back press on a root
        // screen still lands somewhere.
        navigate(destination) { launchSingleTop = true }
    }
}

/**
 * Switches to a tab route while keeping one entry per tab. mountedRoutes must be the same set the
 * tabs were built from, because it decides which entry counts as the current tab.
 */
fun NavHostController.navigateToRoute(route: String, mountedRoutes: Set<String>) {
    // This is the topmost back stack entry whose route is a mounted tab, or null when no tab is on
    // the stack.
    val mountedRoute = findTopMatchingRoute(mountedRoutes)
    if (mountedRoute != null && currentDestination?.route != mountedRoute) {
        // Clears any detail screens pushed above the current tab first. Example: with home →
        // reading → article/{id}, switching to "tasks" pops back to reading. navigate then saves
        // reading's state under home before it pushes tasks.
        popBackStack(mountedRoute, inclusive = false)
    }
    // Re-selecting the tab that is already showing does nothing. The pop above still ran, so
    // re-selecting from a detail screen returns to the tab's root.
    if (currentDestination?.route == route) return
    navigate(route) {
        // Only the entries above "home" are popped, and their state is saved, so home stays at the
        // bottom and each tab can be restored later.
        popUpTo("home") { saveState = true }
        launchSingleTop = true
        // Every tab except "home" gets its saved state back. "home" is never popped by this
        // popUpTo, so it has no saved state to restore.
        restoreState = route != "home"
    }
}

/**
 * Wraps navigate so that a failure is logged as a warning instead of thrown. navigate throws, for
 * example, on a route that is not in the graph.
 */
fun NavHostController.navigateSafely(route: String, builder: NavOptionsBuilder.() -> Unit = {}) {
    runCatching {
        // Opening an article from an article replaces the current one instead of stacking it.
        if (route.substringBefore('/') == "article" && currentDestination?.route == "article/{id}") {
            // Example: when the current entry is "article/{id}" and route is "article/42", the old
            // article is popped first, so repeated article links keep only one article on the
            // stack.
            popBackStack()
        }
        navigate(route, builder)
    }.exceptionOrNull()?.let { error -> Log.w("nav", "导航未执行：$route", error) }
}

@Composable
private fun ModuleTabHost(
    type: ContentType,
    mounted: Set<ContentType>,
    onSelect: (ContentType) -> Unit,
    onOpenRoute: (String) -> Unit,
    content: @Composable () -> Unit
) {
    // Only content types mounted as tabs get the TabKeepAlive wrapper. The same screen reached as
    // a plain route, while its type is not mounted, renders its content directly.
    if (type in mounted) {
        TabKeepAlive(type, onSelect, onOpenRoute) { content() }
    } else {
        content()
    }
}

@Composable
fun AppNav(pendingDeepLink: String? = null) {
    val container = LocalAppContainer.current
    val context = LocalContext.current
    val navController = rememberNavController()
    // One holder is shared by every appComposable call in the NavHost below.
    val snapshotHolder = remember { SnapshotHolder() }
    val messageState = remember { AppMessageState() }
    // A notice already in the list is skipped. Its entry is removed when show returns or is cancelled, so
    // the same text can appear again once its display has finished. Each new notice cancels the
    // job of the one before it, so the newer text takes over the message host.
    LaunchedEffect(container) {
        // This list and the job live inside the effect. A new container restarts the collection
        // with an empty list, and any notice still showing for the old container is cancelled
        // along with it.
        val shownNotices = ArrayList<String>()
        var noticeJob: Job? = null
        container.session.notices.collect { notice ->
            if (notice in shownNotices) return@collect
            shownNotices.add(notice)
            noticeJob?.cancel()
            noticeJob = launch {
                try {
                    // show suspends for as long as the notice is displayed, so the finally block
                    // runs when the display ends or when the next notice cancels this job.
                    messageState.show(notice)
                } finally {
                    shownNotices.remove(notice)
                }
            }
        }
    }
    val logoutMessage by container.session.logoutMessage.collectAsStateWithLifecycle()
    // The dialog stays up for as long as the session holds a logout message. Each button clears
    // the message first, so the dialog is gone on the next recomposition.
    if (logoutMessage != null) {
        AppDialog(
            "登录已退出",
            { AppText(logoutMessage ?: "") },
            {
                Column(verticalArrangement = Arrangement.spacedBy(AppDimens.spacingMedium)) {
                    AppButton("微信重新登录", {
                        container.session.clearLogoutMessage()
                        navController.navigate("wechatLogin") {
                            // popUpTo on the graph id with inclusive clears the whole back stack,
                            // so back cannot return to a screen from the signed-out session.
                            popUpTo(navController.graph.id) { inclusive = true }
                        }
                    })
                    AppButton("以游客继续", {
                        container.session.clearLogoutMessage()
                        navController.navigate("splash") {
                            popUpTo(navController.graph.id) { inclusive = true }
                        }
                    }, variant = ButtonVariant.Quiet)
                }
            }
        )
    }
    val online by container.network.online.collectAsStateWithLifecycle()
    // offline is true only when online is known to be false. A null value, meaning not yet known,
    // counts as online here and in the online != false checks further down.
    val offline = online == false
    // Tab keys that have no content type are dropped. A type stays unless it has a required
    // feature and the gate reports that feature disabled: a type with no feature gives null, and
    // null != false keeps it.
    val mountedContentTypes = LocalPageConfig.current.tabKeys
        .mapNotNull { key -> contentTypeOf(key) }
        .filter { type -> requiredFeature(type)?.let { feature -> container.features.gate.isEnabled(feature) } != false }
        .toSet()
    // These are the route strings of the mounted tabs. This set is what tab switching, openRoute,
    // the transitions and quick actions all compare against.
    val mountedRoutes = mountedContentTypes.map { type -> routeOf(type) }.toSet()
    // The "restored" message is shown only on a change from offline to online. The first
    // composition starts with false, so an app that opens online shows nothing.
    var wasOffline by remember { mutableStateOf(false) }
    LaunchedEffect(offline) {
        if (wasOffline && !offline) messageState.show("网络已恢复")
        wasOffline = offline
    }
    val currentEntry by navController.currentBackStackEntryAsState()
    // The lifecycle state of the current back stack entry is collected here. The new-user guide
    // only shows when its entry is RESUMED, so it stays hidden during transitions.
    val lifecycleState = currentEntry?.lifecycle?.currentStateFlow?.collectAsStateWithLifecycle()?.value
    val deepLinkHandled = remember(pendingDeepLink) { mutableStateOf(false) }
    val currentRoute = currentEntry?.destination?.route
    LaunchedEffect(currentRoute, pendingDeepLink) {}

    fun switchTab(route: String) {
        navController.navigateToRoute(route, mountedRoutes)
    }

    // A mounted tab route goes through tab switching so each tab keeps one entry. Any other route
    // is pushed on top, with single-top stopping a duplicate of the screen already showing.
    fun openRoute(route: String) {
        if (route in mountedRoutes) {
            switchTab(route)
        } else {
            navController.navigate(route) { launchSingleTop = true }
        }
    }

    // This keeps the previous mounted set so the effect below can tell whether the current route
    // was a tab that has just been removed.
    var previousMountedRoutes by remember { mutableStateOf(mountedRoutes) }
    LaunchedEffect(mountedRoutes) {
        val route = currentEntry?.destination?.route
        // A tab that is no longer mounted cannot stay open.
        if (route in previousMountedRoutes && route !in mountedRoutes) {
            switchTab("home")
        }
        previousMountedRoutes = mountedRoutes
    }
    val coroutineScope = rememberCoroutineScope()
    val rewardHostState = remember { RewardHostState() }
    // The panel is created once per container and message state. It gets the composition's
    // coroutine scope, so its work is cancelled when AppNav leaves composition.
    val readingPanel = remember(container, messageState) {
        ReadingPanel(container, coroutineScope, messageState::show)
    }
    // This is true only on routes that are mounted tabs. It decides when the reward button shows
    // and when the panel refreshes.
    val onTabRoute = currentRoute != null && currentRoute in mountedRoutes
    val userId by container.account.userId.collectAsStateWithLifecycle()
    var pendingRewardMessage by remember { mutableStateOf<String?>(null) }
    // This also runs on the first composition. On each change of user, the panel is reset and any
    // pending reward dialog is dropped, so results from one account are never shown to the next.
    LaunchedEffect(userId) {
        readingPanel.reset()
        pendingRewardMessage = null
    }
    LaunchedEffect(currentEntry, userId, online) {
        // A refresh runs on every entry, user or connectivity change, but only on tab routes, on
        // "rewardVideo", or while the panel is active, and never when known to be offline.
        if ((onTabRoute || currentRoute == "rewardVideo" || readingPanel.isActive) && online != false) {
            readingPanel.refresh()
        }
    }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // The same condition applies when the lifecycle owner of this composition resumes, so
        // returning to the app refreshes the panel too.
        if ((onTabRoute || currentRoute == "rewardVideo" || readingPanel.isActive) && online != false) {
            readingPanel.refresh()
        }
    }
    LaunchedEffect(readingPanel.schedule.nextRefreshAt, readingPanel.currentItem?.expiresAt) {
        // Refresh once the earliest known deadline has passed.
        val nextAt = listOfNotNull(readingPanel.schedule.nextRefreshAt, readingPanel.expiresAt).minOrNull()
        if (nextAt != null) {
            // Example: if the next refresh is 10,000 ms away and the item expires in 4,000 ms, the
            // wait is 4,000 ms. A deadline already past gives a negative delay, which is raised to
            // 1 ms so the refresh runs at once. A change of either key cancels the pending wait
            // and starts a new one.
            delay((nextAt - System.currentTimeMillis()).coerceAtLeast(1L))
            readingPanel.refresh()
        }
    }
    // NewUserGuide sets this through its callback. While the guide shows, the reward button is
    // hidden.
    var guideShowing by remember { mutableStateOf(false) }
    val inviteCode by container.invites.pendingCode.collectAsStateWithLifecycle()
    LaunchedEffect(inviteCode, currentRoute) {
        // When an invite code arrives while the scan screen is open, the scan screen is replaced
        // by "invite", so back does not return to scanning.
        if (inviteCode != null && currentRoute == "scan") {
            navController.navigate("invite") { popUpTo("scan") { inclusive = true } }
        }
    }
    // Each back stack entry gets a fresh offset state starting at 0, so scroll progress on one
    // screen never carries over to the next.
    val scrollOffsetState = remember(currentEntry) { ScrollOffsetState() }
    val nestedScrollConnection = remember(scrollOffsetState) {
        object : NestedScrollConnection {
            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                // The offset is the total distance scrolled down, clamped at 0. Example:
                // consumed.y of -30 raises it from 0 to 30. A later +50 gives -20, which becomes
                // 0. Returning Offset.Zero leaves all remaining scroll for the parent.
                scrollOffsetState.offset.floatValue =
                    (scrollOffsetState.offset.floatValue - consumed.y).coerceAtLeast(0f)
                return Offset.Zero
            }
        }
    }
    CompositionLocalProvider(
        LocalOpenTarget provides { target: String ->
            val feature = featureForTarget(target)
            // A target whose feature is disabled is ignored without a message. A target with no
            // feature always navigates.
            if (feature == null || container.features.gate.isEnabled(feature)) {
                navController.navigate(container.pages.config.resolveRoute(target)) { launchSingleTop = true }
            }
        },
        LocalNavigateBack provides {
            // The default fallback "home" is used. Screens calling this local get the
            // config-driven back behaviour of handleBackTarget.
            navController.handleBackTarget(
                pageConfig = container.pages.config,
                featureGate = container.features.gate
            )
        },
        LocalScrollOffset provides scrollOffsetState,
        LocalMessageState provides messageState,
        LocalNetworkAvailable provides !offline,
        LocalReporter provides container.reporter,
        LocalRewardHostState provides rewardHostState
    ) {
        // The bind dialog needs a pending code and a signed-in user. It is kept off splash and the
        // "wechatLogin" route, so choosing to log in from the dialog hides it until the user
        // returns.
        if (inviteCode != null && container.account.currentUser != null && currentRoute != null &&
            currentRoute !in setOf("splash", "wechatLogin")
        ) {
            InviteBindDialog(
                container,
                inviteCode!!,
                { navController.navigate("wechatLogin") { launchSingleTop = true } },
                messageState::show
            )
        }
        Column(Modifier.fillMaxSize().background(AppTheme.colors.background)) {
            // The banner takes space at the top of the column, so the navigation content below is
            // pushed down instead of covered.
            AnimatedVisibility(
                visible = offline,
                enter = expandVertically(tween(180, easing = AppMotion.easing)) +
                    fadeIn(tween(180, easing = AppMotion.easing)),
                exit = shrinkVertically(tween(180, easing = AppMotion.easing)) +
                    fadeOut(tween(180, easing = AppMotion.easing))
            ) {
                OfflineBanner()
            }
            // The Box takes all height the banner leaves. While the banner shows, the status bar
            // insets are marked consumed for everything inside, so screens do not add that padding
            // a second time below the banner.
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .then(if (offline) Modifier.consumeWindowInsets(WindowInsets.statusBars) else Modifier)
            ) {
                // Every transition lambda takes mountedRoutes, so switching between tabs fades
                // while detail screens slide.
                NavHost(
                    navController = navController,
                    startDestination = "splash",
                    modifier = Modifier.nestedScroll(nestedScrollConnection),
                    enterTransition = { navEnterTransition(mountedRoutes) },
                    exitTransition = { navExitTransition(mountedRoutes) },
                    popEnterTransition = { navPopEnterTransition(mountedRoutes) },
                    popExitTransition = { navPopExitTransition(mountedRoutes) }
                ) {
                    // Splash is the start destination and the target of "continue as guest" from
                    // the logout dialog, which clears the stack.
                    appComposable(snapshotHolder, "splash") {
                        SplashRoute(navController, context, container)
                    }
                    appComposable(snapshotHolder, "home") {
                        HomeRoute(
                            navController,
                            container,
                            readingPanel,
                            context,
                            messageState,
                            onQuickAction = { action -> handleQuickAction(navController, action, mountedRoutes) }
                        )
                    }
                    appComposable(snapshotHolder, "readingSubscriptions") {
                        ReadingSubscriptionsRoute(navController, container)
                    }
                    appComposable(snapshotHolder, "reading") {
                        // Each tab-capable screen is wrapped the same way: selecting a tab
                        // switches through navigateToRoute, and other routes go through openRoute.
                        ModuleTabHost(
                            ContentType.Reading,
                            mountedContentTypes,
                            { tab -> switchTab(routeOf(tab)) },
                            ::openRoute
                        ) {
                            ReadingRoute(navController, container)
                        }
                    }
                    appComposable(snapshotHolder, "rewardVideo") {
                        RewardVideoRoute(
                            readingPanel,
                            navController,
                            container,
                            onRewardMessage = { message -> pendingRewardMessage = message }
                        )
                    }
                    appComposable(snapshotHolder, "tasks") {
                        ModuleTabHost(
                            ContentType.Task,
                            mountedContentTypes,
                            { tab -> switchTab(routeOf(tab)) },
                            ::openRoute
                        ) {
                            TasksRoute(container, navController, readingPanel)
                        }
                    }
                    // All four coupon routes share one screen and differ only by the pane name
                    // passed to it.
                    for ((route, pane) in listOf(
                        "coupons" to "activities",
                        "coupon-claims" to "claims",
                        "coupon/{id}" to "activity",
                        "coupon-claim/{id}" to "claim"
                    )) {
                        appComposable(snapshotHolder, route) {
                            CouponRoute(navController, container, pane)
                        }
                    }
                    appComposable(snapshotHolder, "shop") {
                        ModuleTabHost(
                            ContentType.Shop,
                            mountedContentTypes,
                            { tab -> switchTab(routeOf(tab)) },
                            ::openRoute
                        ) {
                            ShopRoute(navController, container)
                        }
                    }
                    appComposable(snapshotHolder, "shopSearch") {
                        ShopSearchRoute(navController, container)
                    }
                    appComposable(snapshotHolder, "scan") {
                        ScanRoute(navController, container)
                    }
                    appComposable(snapshotHolder, "family") {
                        FamilyRoute(navController, container)
                    }
                    appComposable(
                        snapshotHolder,
                        "family/member/{id}",
                        listOf(navArgument("id") { type = NavType.StringType })
                    ) {
                        FamilyMemberRoute(navController, container)
                    }
                    appComposable(
                        snapshotHolder,
                        "shopProduct/{id}",
                        listOf(navArgument("id") { type = NavType.StringType })
                    ) {
                        ShopProductRoute(navController, container, onOpenRoute = ::openRoute)
                    }
                    appComposable(snapshotHolder, "shopOrders") {
                        ShopOrdersRoute(navController, container)
                    }
                    appComposable(
                        snapshotHolder,
                        "shopOrder/{orderNo}",
                        listOf(navArgument("orderNo") { type = NavType.StringType })
                    ) {
                        ShopOrderRoute(navController, container)
                    }
                    appComposable(snapshotHolder, "shopAddresses") {
                        ShopAddressesRoute(navController, container)
                    }
                    appComposable(snapshotHolder, "mine") {
                        MineRoute(navController, container, onOpenRoute = ::openRoute)
                    }
                    appComposable(snapshotHolder, "search") {
                        SearchDestination(navController, container)
                    }
                    // The gift routes share one screen that opens on the given pane. Only routes
                    // with an {id} placeholder declare a string "id" argument.
                    for ((route, initialPane) in listOf(
                        "gifts" to "hall",
                        "gift/{id}" to "activity",
                        "giftVouchers" to "vouchers",
                        "giftVoucher/{id}" to "voucher"
                    )) {
                        appComposable(
                            snapshotHolder,
                            route,
                            if (route.contains("{id}")) {
                                listOf(navArgument("id") { type = NavType.StringType })
                            } else {
                                emptyList()
                            }
                        ) {
                            GiftRoute(initialPane, navController)
                        }
                    }
                    appComposable(snapshotHolder, "signIn") {
                        SignInRoute(navController, container)
                    }
                    appComposable(
                        snapshotHolder,
                        "article/{id}",
                        listOf(navArgument("id") { type = NavType.StringType })
                    ) {
                        ArticleRoute(navController, container, onOpenRoute = ::openRoute)
                    }
                    appComposable(
                        snapshotHolder,
                        "task/{id}",
                        listOf(navArgument("id") { type = NavType.StringType })
                    ) {
                        TaskRoute(navController, container)
                    }
                    appComposable(snapshotHolder, "task-search") {
                        TaskSearchRoute(container, navController)
                    }
                    appComposable(snapshotHolder, "task-work") {
                        TaskWorkRoute(container, navController)
                    }
                    appComposable(snapshotHolder, "enrollments") {
                        EnrollmentsRoute(container, navController, onOpenRoute = ::openRoute)
                    }
                    appComposable(
                        snapshotHolder,
                        "enrollment/{id}",
                        listOf(navArgument("id") { type = NavType.StringType })
                    ) {
                        // userId is passed as read from the account flow, so this screen
                        // recomposes when the user changes.
                        EnrollmentRoute(container, navController, context, messageState, userId)
                    }
                    appComposable(
                        snapshotHolder,
                        "banner/{id}",
                        listOf(navArgument("id") { type = NavType.StringType })
                    ) {
                        BannerRoute(navController)
                    }
                    appComposable(snapshotHolder, "wallet") {
                        WalletRoute(navController, container, onOpenRoute = ::openRoute)
                    }
                    appComposable(snapshotHolder, "walletTx") {
                        WalletTxRoute(navController, container, onOpenRoute = ::openRoute)
                    }
                    appComposable(snapshotHolder, "invite") {
                        InviteDestination(navController, container)
                    }
                    appComposable(snapshotHolder, "inviteDetail") {
                        InviteDetailRoute(navController, container)
                    }
                    appComposable(snapshotHolder, "newUserReward") {
                        NewUserRewardRoute(navController, container)
                    }
                    appComposable(snapshotHolder, "about") {
                        AboutRoute(container, navController)
                    }
                    appComposable(snapshotHolder, "settings") {
                        SettingsRoute(navController, container)
                    }
                    appComposable(snapshotHolder, "profileEdit") {
                        ProfileEditRoute(navController, container)
                    }
                    appComposable(snapshotHolder, "wechatLogin") {
                        WechatLoginRoute(navController, container, onOpenRoute = ::openRoute)
                    }
                    appComposable(snapshotHolder, "bindPhone") {
                        BindPhoneRoute(navController, container, onOpenRoute = ::openRoute)
                    }
                    appComposable(snapshotHolder, "deleteAccount") {
                        DeleteAccountRoute(navController, container)
                    }
                    appComposable(snapshotHolder, "identity") {
                        IdentityRoute(navController, container)
                    }
                    appComposable(snapshotHolder, "bindWechat") {
                        BindWechatRoute(navController, container)
                    }
                    appComposable(snapshotHolder, "channel") {
                        ChannelRoute(navController, container)
                    }
                    appComposable(snapshotHolder, "leaderboard") {
                        LeaderboardRoute(navController, container)
                    }
                    appComposable(snapshotHolder, "feedback") {
                        FeedbackRoute(navController, container)
                    }
                    appComposable(snapshotHolder, "feedbackNew") {
                        FeedbackNewRoute(context, navController, container)
                    }
                    appComposable(
                        snapshotHolder,
                        "feedback/{id}",
                        listOf(navArgument("id") { type = NavType.StringType })
                    ) {
                        FeedbackDetailRoute(context, navController, container)
                    }
                    appComposable(snapshotHolder, "messages") {
                        MessagesRoute(navController, container)
                    }
                    appComposable(
                        snapshotHolder,
                        "message/{id}",
                        listOf(navArgument("id") { type = NavType.StringType })
                    ) {
                        MessageRoute(navController, container)
                    }
                }
                // Children of the Box are drawn in order, so everything after the NavHost sits
                // above the screens.
                val fabCollapsed by container.settings.fabCollapsed.collectAsStateWithLifecycle()
                RewardFab(
                    readingPanel,
                    onTabRoute && !guideShowing,
                    online != false,
                    rewardHostState,
                    Modifier.align(Alignment.BottomCenter),
                    fabCollapsed
                )
                NewUserGuide(
                    container,
                    currentRoute == "home" && lifecycleState == Lifecycle.State.RESUMED && inviteCode == null &&
                        logoutMessage == null && !readingPanel.isActive && pendingRewardMessage == null,
                    online != false,
                    { showing -> guideShowing = showing },
                    { navController.navigate("newUserReward") { launchSingleTop = true } }
                )
                // Reward events from the panel and results from the reward screen both go into one
                // pending message, so only one result dialog shows at a time.
                RewardEventObserver(readingPanel, { message -> pendingRewardMessage = message })
                pendingRewardMessage?.let { message ->
                    RewardResultDialog(container, message, { pendingRewardMessage = null })
                }
                // The message host is drawn after the button and the dialogs that share this Box,
                // so notices show above them.
                AppMessageHost(messageState, Modifier.align(Alignment.BottomCenter))
                LoadingOverlay(container.loading, Modifier.align(Alignment.Center))
            }
        }
        // The update dialog sits outside the Column but inside the providers, so it can use the
        // same locals as the screens.
        val update by container.updates.pending.collectAsStateWithLifecycle()
        update?.let { info ->
            UpdateDialog(
                info,
                container.updates::confirm,
                container.updates::postpone,
                container.updates::dismiss
            )
        }
    }
}

/**
 * The last entry in the back stack list is the top one, so this returns the mounted tab closest to
 * the top, or null when no tab is on the stack.
 */
private fun NavHostController.findTopMatchingRoute(routes: Set<String>): String? =
    currentBackStack.value.lastOrNull { entry -> entry.destination.route in routes }?.destination?.route

/**
 * This when has no else branch, so it must cover every ContentType to compile. A new content type
 * needs a route here before it can be mounted.
 */
private fun routeOf(type: ContentType): String = when (type) {
    ContentType.Home -> "home"
    ContentType.Task -> "tasks"
    ContentType.Reading -> "reading"
    ContentType.Shop -> "shop"
    ContentType.Mine -> "mine"
}

/** Switches between top-level or tab routes fade only; other routes also slide. */
private fun AnimatedContentTransitionScope<NavBackStackEntry>.isRootSwitch(tabRoutes: Set<String>): Boolean =
    targetState.destination.route in TOP_LEVEL_ROUTES ||
        initialState.destination.route in TOP_LEVEL_ROUTES ||
        targetState.destination.route in tabRoutes ||
        initialState.destination.route in tabRoutes

/**
 * A forward push to a detail screen slides in from the right by a quarter of the width while
 * fading in. Example: at 1080 px wide it starts 270 px to the right.
 */
private fun AnimatedContentTransitionScope<NavBackStackEntry>.navEnterTransition(tabRoutes: Set<String>): EnterTransition =
    if (isRootSwitch(tabRoutes)) {
        fadeIn(tween(180, easing = AppMotion.easing))
    } else {
        slideInHorizontally(tween(180, easing = AppMotion.easing)) { width -> width / 4 } +
            fadeIn(tween(180, easing = AppMotion.easing))
    }

private fun AnimatedContentTransitionScope<NavBackStackEntry>.navExitTransition(tabRoutes: Set<String>): ExitTransition =
    if (isRootSwitch(tabRoutes)) {
        fadeOut(tween(180, easing = AppMotion.easing))
    } else {
        // The screen being covered moves left by an eighth of the width, so it travels less than
        // the incoming screen. At 1080 px that is 135 px.
        slideOutHorizontally(tween(180, easing = AppMotion.easing)) { width -> -width / 8 } +
            fadeOut(tween(180, easing = AppMotion.easing))
    }

private fun AnimatedContentTransitionScope<NavBackStackEntry>.navPopEnterTransition(tabRoutes: Set<String>): EnterTransition =
    if (isRootSwitch(tabRoutes)) {
        fadeIn(tween(180, easing = AppMotion.easing))
    } else {
        // On back, the revealed screen returns from the same eighth-width offset on the left that
        // it exited to.
        slideInHorizontally(tween(180, easing = AppMotion.easing)) { width -> -width / 8 } +
            fadeIn(tween(180, easing = AppMotion.easing))
    }

private fun AnimatedContentTransitionScope<NavBackStackEntry>.navPopExitTransition(tabRoutes: Set<String>): ExitTransition =
    if (isRootSwitch(tabRoutes)) {
        fadeOut(tween(180, easing = AppMotion.easing))
    } else {
        // On back, the leaving screen slides out to the right by a quarter of the width, the
        // reverse of its entry.
        slideOutHorizontally(tween(180, easing = AppMotion.easing)) { width -> width / 4 } +
            fadeOut(tween(180, easing = AppMotion.easing))
    }

private fun handleQuickAction(controller: NavHostController, action: QuickAction, mountedRoutes: Set<String>) {
    when (action.type) {
        // Invite and sign-in are pushed without single-top, so repeated taps can stack duplicate
        // entries.
        QuickActionType.Invite -> controller.navigate("invite")
        QuickActionType.SignIn -> controller.navigate("signIn")
        // Tasks opens as a tab when it is mounted. Otherwise it is pushed as an ordinary screen.
        QuickActionType.Tasks -> if ("tasks" in mountedRoutes) {
            controller.navigateToRoute("tasks", mountedRoutes)
        } else {
            controller.navigate("tasks")
        }
    }
}

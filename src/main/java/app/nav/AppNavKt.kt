/*
 * Hosts the app's navigation shell: it picks which tabs are mounted from the module config and
 * feature gates, wires app-wide hosts and callbacks into composition locals, and renders the
 * offline banner, nav graph, invite, upgrade and permission dialogs around it. AppNav gathers
 * session, network, profile, update and ad state from the container as lifecycle-aware state and
 * reacts to each change with keyed effects that redirect, reset or reload. The NavHostController
 * extensions below carry the tab rules: tab switches pop back to the live tab and save or restore
 * its state, while back navigation follows a per-page back config. The transition helpers fade
 * between tab routes and slide between other pages.
 */
package app.nav

import app.invite.InviteBindDialog
import app.invite.RewardClaimController
import android.app.Activity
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
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import app.model.BrandStyle
import app.reward.RewardBoxController
import app.model.FeatureFlags
import kotlinx.coroutines.delay
import app.ui.theme.AppTheme
import app.ui.theme.Motion
import app.ui.theme.SizeTokens
import app.ui.LocalAppTheme
import app.ui.LocalBrandStyle
import app.ui.components.AppButton
import app.ui.components.AppDialog
import app.ui.components.AppText
import app.ui.components.ContentType
import app.ui.components.FloatStateHolder
import app.ui.components.LocalAppMessage
import app.ui.components.LocalOnDismiss
import app.ui.components.LocalOnPageClick
import app.ui.components.NotifyState
import app.ui.components.ServiceMaintenanceHost
import app.ui.components.StateMapHolder
import app.ui.components.TabScaffold
import app.ui.components.featureOf
import app.ui.components.featureOfTab
import app.ui.components.tabFromKey

/**
 * Routes that always count as tab-level for transitions, whether or not they are currently mounted
 * as tabs.
 */
private val ROOT_ROUTES = setOf("splash", "home", "tasks", "mine")

/**
 * A transition counts as a tab switch if either end is a root route or a mounted tab; tasks to an
 * article page fades, while article to another detail page slides.
 */
private fun isTabTransition(
  it: AnimatedContentTransitionScope<NavBackStackEntry>,
  mountedTabRoutes: Set<String>
): Boolean {
  val targetRoute = it.targetState.destination.route
  val initialRoute = it.initialState.destination.route
  return ROOT_ROUTES.contains(targetRoute) ||
    ROOT_ROUTES.contains(initialRoute) ||
    mountedTabRoutes.contains(targetRoute) ||
    mountedTabRoutes.contains(initialRoute)
}

/**
 * Forward entry slides in from a quarter width to the right while fading; with a 1080 px width it
 * starts at 270 px. The exit below moves the old page an eighth left, 135 px, for a parallax
 * effect.
 */
internal fun forwardEnter(
  scope: AnimatedContentTransitionScope<NavBackStackEntry>,
  mountedTabRoutes: Set<String>
): EnterTransition =
  if (isTabTransition(scope, mountedTabRoutes)) {
    fadeIn(tween(180, easing = Motion.easing))
  } else {
    slideInHorizontally(tween(180, easing = Motion.easing)) { fullWidth -> fullWidth / 4 } +
      fadeIn(tween(180, easing = Motion.easing))
  }

internal fun forwardExit(
  scope: AnimatedContentTransitionScope<NavBackStackEntry>,
  mountedTabRoutes: Set<String>
): ExitTransition =
  if (isTabTransition(scope, mountedTabRoutes)) {
    fadeOut(tween(180, easing = Motion.easing))
  } else {
    slideOutHorizontally(tween(180, easing = Motion.easing)) { fullWidth -> -fullWidth / 8 } +
      fadeOut(tween(180, easing = Motion.easing))
  }

/**
 * Back navigation mirrors the forward pair: the revealed page comes in from an eighth to the left
 * and the leaving page slides a quarter to the right.
 */
internal fun backwardEnter(
  scope: AnimatedContentTransitionScope<NavBackStackEntry>,
  mountedTabRoutes: Set<String>
): EnterTransition =
  if (isTabTransition(scope, mountedTabRoutes)) {
    fadeIn(tween(180, easing = Motion.easing))
  } else {
    slideInHorizontally(tween(180, easing = Motion.easing)) { fullWidth -> -fullWidth / 8 } +
      fadeIn(tween(180, easing = Motion.easing))
  }

internal fun backwardExit(
  scope: AnimatedContentTransitionScope<NavBackStackEntry>,
  mountedTabRoutes: Set<String>
): ExitTransition =
  if (isTabTransition(scope, mountedTabRoutes)) {
    fadeOut(tween(180, easing = Motion.easing))
  } else {
    slideOutHorizontally(tween(180, easing = Motion.easing)) { fullWidth -> fullWidth / 4 } +
      fadeOut(tween(180, easing = Motion.easing))
  }

@Composable
fun AppNav(startDestination: String? = null) {
  val container = LocalAppTheme.current
  val context = LocalContext.current
  val navController = rememberNavController()
  val navState = remember { NavGraphArgs() }
  val toastHost = remember { NotifyState() }
  val accountKey = container.storage.accountKey.collectAsStateWithLifecycle()
  // Keyed on the account key, so switching accounts drops stale toasts and restarts collection;
  // collect suspends until the effect is cancelled.
  LaunchedEffect(container, accountKey.value) {
    toastHost.increment()
    container.tokenRevoker.eventFlow.collect(WalletMessageHandler(toastHost, container))
  }
  val forcedLogout = container.tokenRevoker.stateFlow.collectAsStateWithLifecycle()
  // The dialog sits outside the graph's providers, so it gets the message host its buttons read.
  if (forcedLogout.value != null) CompositionLocalProvider(LocalAppMessage provides toastHost) {
    AppDialog(
      "登录已退出",
      { AppText(forcedLogout.value ?: "") },
      {
        Column(verticalArrangement = Arrangement.spacedBy(SizeTokens.gap)) {
          AppButton("重新选择登录方式", {
            container.tokenRevoker.clearState()
            navController.navigate("wechatLogin") {
              // Popping up to the graph itself, inclusive, empties the back stack so the login
              // page becomes the only entry.
              popUpTo(navController.graph.id) { inclusive = true }
            }
          })
        }
      }
    )
  }
  val connected = container.network.isConnected.collectAsStateWithLifecycle()
  // Only an explicit false counts as offline; a null, not-yet-known connection state keeps the
  // banner hidden.
  val offline = connected.value == false
  // Tabs from the module config whose feature is not switched off
  val visibleTabs =
    (LocalBrandStyle.current ?: BrandStyle.DEFAULT).getTabs()
      .mapNotNull { tabFromKey(it) }
      .filter { tab -> featureOfTab(tab)?.let { container.tokenSource.featureSet.isEnabled(it) } != false }
      .toSet()
  val mountedRoutes = visibleTabs.map { tabRouteName(it) }.toSet()
  // toSet keeps the config order, so this is the first configured visible tab; with tabs home and
  // tasks and home's feature disabled it is "tasks", and with no visible tabs it falls back to
  // "mine".
  val firstTabRoute = mountedRoutes.firstOrNull() ?: "mine"
  val wasOffline = remember { mutableStateOf(false) }
  LaunchedEffect(offline) {
    // The toast fires only on an offline-to-online change; wasOffline starts false, so the first
    // composition never shows it.
    if (wasOffline.value && !offline) {
      toastHost.show("网络已恢复")
    }
    wasOffline.value = offline
  }
  val backStack = navController.currentBackStackEntryAsState()
  val currentRoute = backStack.value?.destination?.route
  LaunchedEffect(currentRoute) {
    container.routeTracker.setCurrentRoute(backStack.value?.destination?.route)
  }
  val profile = container.sessionService.user.collectAsStateWithLifecycle()
  val currentProfile = profile.value
  // The watcher gets true only when the loaded profile belongs to the session's current user and
  // is neither blocked nor deleted.
  AccountStatusWatcher(
    container,
    backStack.value,
    currentProfile != null &&
      currentProfile.id == container.storage.userId &&
      currentProfile.status != "BLOCKED" &&
      currentProfile.status != "DELETED"
  )
  // Page interstitials for the page on top, where the ad config names it, while nothing blocks it.
  PageAdNavigation(container, backStack.value, !offline && forcedLogout.value == null)
  val pendingVersion = container.apiClient.statusState.collectAsStateWithLifecycle()
  // Reruns account routing whenever the back stack, the profile or a pending update version
  // changes.
  LaunchedEffect(backStack.value, profile.value, pendingVersion.value) {
    StartupNavRedirect(container, navController, backStack, pendingVersion, profile).redirect()
  }
  val lifecycleState =
    backStack.value?.lifecycle?.currentStateFlow?.let { it.collectAsStateWithLifecycle() }?.value
  val pendingHandled = remember(startDestination) { mutableStateOf(false) }
  LaunchedEffect(currentRoute, startDestination) {}
  val lastMountedRoutes = remember { mutableStateOf(mountedRoutes) }
  // If the visible page was a tab that the latest config or gate change just hid, jump to the
  // first remaining tab; e.g. sitting on "shop" when its feature is switched off. The check
  // against the previous set leaves non-tab pages alone.
  LaunchedEffect(mountedRoutes) {
    val route = backStack.value?.destination?.route
    // Leave a tab that has just been hidden
    if (lastMountedRoutes.value.contains(route) && !mountedRoutes.contains(route)) {
      navController.navigateToTab(firstTabRoute, mountedRoutes)
    }
    lastMountedRoutes.value = mountedRoutes
  }
  val scope = rememberCoroutineScope()
  val overlayHost = remember { StateMapHolder() }
  val ads = remember(container) { RewardBoxController(container, scope, toastHost::show) }
  // Reward ads are kept loaded on visible tab routes except "tasks".
  val showAdOnRoute = currentRoute != null && currentRoute != "tasks" && mountedRoutes.contains(currentRoute)
  val sessionVersion = container.storage.sessionVersion.collectAsStateWithLifecycle()
  val pendingMessage = remember { mutableStateOf<String?>(null) }
  // A new session discards ad state and any pending message left over from the previous one.
  LaunchedEffect(sessionVersion.value) {
    ads.resetIfSessionChanged()
    pendingMessage.value = null
  }
  LaunchedEffect(backStack.value, sessionVersion.value, connected.value) {
    ensureRewardLoaded(showAdOnRoute, currentRoute, ads, connected)
  }
  LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
    ensureRewardLoaded(showAdOnRoute, currentRoute, ads, connected)
  }
  // Waits until the later of the retry time and cooldown end, at least 1 ms, then retries; with
  // retry due in 5 s and cooldown ending in 8 s it waits 8 s. A key change cancels the wait and
  // recomputes.
  LaunchedEffect(ads.localNextAt(), ads.uiState().nextAvailableAt) {
    val dueAt = listOfNotNull(ads.localNextAt(), ads.uiState().nextAvailableAt).maxOrNull()
    if (dueAt != null) {
      delay((dueAt - System.currentTimeMillis()).coerceAtLeast(1L))
      ads.refresh()
    }
  }
  val secondaryDialogShown = remember { mutableStateOf(false) }
  val pendingDialogShown = remember { mutableStateOf(false) }
  val permissionRequest = container.pushTokenRegistrar.request.collectAsStateWithLifecycle()
  val accountScope = rememberCoroutineScope()
  val userId = container.storage.userId
  val token = container.storage.token
  // Rebuilt when the user id or token changes, so tasks never run with a previous login's
  // credentials.
  val accountTasks = remember(container, userId, token) { RewardClaimController(container, accountScope) }
  val inviteCode = container.inviteLinkResolver.code.collectAsStateWithLifecycle()
  LaunchedEffect(inviteCode.value, currentRoute) {
    // An invite code that arrives while scanning replaces the scan page with the invite page
    // instead of stacking on top of it.
    if (inviteCode.value != null && currentRoute == "scan") {
      navController.navigate("invite") { popUpTo("scan") { inclusive = true } }
    }
  }
  // A fresh PageSignals object is created each time the back stack entry changes, so signals do
  // not leak between pages.
  val pageSignals = remember(backStack.value) { FloatStateHolder() }
  val pageSignalsConnection = remember(pageSignals) { SwipeOffsetConnection(pageSignals) }
  CompositionLocalProvider(
    LocalOnPageClick provides { target: String ->
      val feature = featureOf(target)
      // Targets without a feature always open; a gated target whose feature is off is silently
      // ignored.
      if (feature == null || container.tokenSource.featureSet.isEnabled(feature)) {
        navController.navigate((container.remoteConfig.style ?: BrandStyle.DEFAULT).getRoute(target)) { launchSingleTop = true }
      }
    },
    LocalOnDismiss provides {
      navController.navigateBack(modules = (container.remoteConfig.style ?: BrandStyle.DEFAULT), gate = container.tokenSource.featureSet)
    },
    LocalPageSignals provides pageSignals,
    LocalAppMessage provides toastHost,
    LocalIsOnline provides !offline,
    LocalBrandStyle provides container.remoteConfig.style,
    LocalOverlayHost provides overlayHost
  ) {
    // The bind dialog needs a logged-in token and a resolved route, and stays off the splash and
    // login pages.
    if (inviteCode.value != null &&
      container.storage.token != null &&
      currentRoute != null &&
      !setOf("splash", "wechatLogin").contains(currentRoute)
    ) {
      InviteBindDialog(
        container,
        inviteCode.value!!,
        { navController.navigate("wechatLogin") { launchSingleTop = true } },
        toastHost::show
      )
    }
    Column(Modifier.fillMaxSize().background(AppTheme.colors.background)) {
      AnimatedVisibility(
        visible = offline,
        enter = expandVertically(tween(180, easing = Motion.easing)) + fadeIn(tween(180, easing = Motion.easing)),
        exit = shrinkVertically(tween(180, easing = Motion.easing)) + fadeOut(tween(180, easing = Motion.easing))
      ) { OfflineBanner() }
      // While the banner is shown above, children treat status-bar insets as consumed and do not
      // pad for them again.
      ContentContainer(
        Modifier.weight(1f)
          .fillMaxWidth()
          .then(if (offline) Modifier.consumeWindowInsets(WindowInsets.statusBars) else Modifier)
      ) {
        AppNavGraph(
          pageSignalsConnection = pageSignalsConnection,
          navController = navController,
          mountedRoutes = mountedRoutes,
          navState = navState,
          container = container,
          firstTabRoute = firstTabRoute,
          context = context,
          ads = ads,
          visibleTabs = visibleTabs,
          sessionVersion = sessionVersion,
          profile = profile,
          pendingVersion = pendingVersion,
          currentRoute = currentRoute,
          lifecycleState = lifecycleState,
          accountTasks = accountTasks,
          showAdOnRoute = showAdOnRoute,
          overlayHost = overlayHost,
          toastHost = toastHost,
          pendingMessage = pendingMessage,
          permissionRequest = permissionRequest,
          forcedLogout = forcedLogout,
          inviteCode = inviteCode,
          pendingDialogShown = pendingDialogShown,
          secondaryDialogShown = secondaryDialogShown,
          connected = connected,
          accountKey = accountKey
        )
      }
    }
    // The first callback restarts at splash with a cleared back stack; the second closes the
    // screen only when the context is an Activity.
    UpgradeGate(
      container.versionGate,
      {
        navController.navigate("splash") {
          popUpTo(navController.graph.id) { inclusive = true }
        }
      },
      { (context as? Activity)?.finish() }
    )
    // The maintenance notice (api.updateMaintenance, also from the realtime socket) blocks the app
    // until it clears; exit closes the screen.
    ServiceMaintenanceHost(container.apiClient, {}, { (context as? Activity)?.finish() })
    // The dialog is present exactly while the prompt exposes a non-null request; its callbacks go
    // back to the same prompt.
    permissionRequest.value?.let { request ->
      PermissionDialog(
        request,
        container.pushTokenRegistrar::confirm,
        container.pushTokenRegistrar::dismiss,
        container.pushTokenRegistrar::openSettings
      )
    }
  }
}

@Composable
internal fun ModuleTabHost(
  tab: ContentType,
  visibleTabs: Set<ContentType>,
  onTabSelected: (String) -> Unit,
  content: @Composable () -> Unit
) {
  // Only visible tabs get the tab scaffold; a tab route that is hidden still renders its page, but
  // without the scaffold.
  if (visibleTabs.contains(tab)) {
    TabScaffold(tab, { onTabSelected(tabRouteName(it)) }) { content() }
  } else {
    content()
  }
}

internal fun tabRouteName(tab: ContentType): String =
  when (tab) {
    ContentType.Welfare -> "welfare"
    ContentType.Home -> "home"
    ContentType.Task -> "tasks"
    ContentType.Reading -> "reading"
    ContentType.Shop -> "shop"
    ContentType.Mine -> "mine"
  }

/**
 * Tab routes go through tab switching; any other route is pushed once, with launchSingleTop
 * preventing duplicate top entries.
 */
internal fun NavHostController.openRoute(route: String, mountedRoutes: Set<String>) {
  if (mountedRoutes.contains(route)) {
    navigateToTab(route, mountedRoutes)
  } else {
    navigate(route) { launchSingleTop = true }
  }
}

/**
 * Opens a route as the home feed's links do: a mounted tab through tab switching, any other route
 * as a page. A route that is not in the graph yet is logged, not thrown, as in navigateSafely.
 */
internal fun navigateTab(mountedRoutes: Set<String>, controller: NavHostController, route: String) {
  runCatching { controller.openRoute(route, mountedRoutes) }.onFailure { error -> Log.w("nav", "导航未执行：$route", error) }
}

/**
 * Picks the topmost back stack entry that is a mounted tab, or null when no tab is on the stack.
 */
private fun NavHostController.findMountedRoute(mountedRoutes: Set<String>): String? =
  currentBackStack.value.lastOrNull { mountedRoutes.contains(it.destination.route) }?.destination?.route

/**
 * First pops any pages above the live tab, then returns if that tab is the target. Otherwise it
 * navigates, saving state up to the first mounted tab when that entry exists, or up to the graph
 * root when getBackStackEntry throws. With stack home, tasks, article and target mine, it pops to
 * tasks and then pushes mine over home. State is restored for every target except the anchor tab.
 */
fun NavHostController.navigateToTab(route: String, mountedRoutes: Set<String>) {
  val targetTabRoute = findMountedRoute(mountedRoutes)
  if (targetTabRoute != null && currentDestination?.route != targetTabRoute) {
    popBackStack(targetTabRoute, inclusive = false)
  }
  if (currentDestination?.route == route) return
  navigate(route) {
    val anchorRoute = mountedRoutes.firstOrNull()
    if (anchorRoute != null && runCatching { getBackStackEntry(anchorRoute) }.isSuccess) {
      popUpTo(anchorRoute) { saveState = true }
      launchSingleTop = true
      restoreState = route != anchorRoute
    } else {
      popUpTo(graph.id) { saveState = true }
      launchSingleTop = true
      restoreState = route != anchorRoute
    }
  }
}

/**
 * Reads the current page's back config through its page id. A blocked target falls back to the
 * first enabled tab. Mode "target" pops to the destination or replaces the current entry with it.
 * Other modes pop once and navigate only when nothing could be popped.
 */
fun NavHostController.navigateBack(
  fallback: String = "home",
  modules: BrandStyle? = null,
  gate: FeatureFlags? = null
) {
  val pageId = currentBackStackEntry?.destination?.route?.let { modules?.pageKeyForRoute(it) }
  val back = pageId?.let { modules?.getPageHeader(it) }?.optJSONObject("back")
  val target = back?.takeIf { it.has("target") }?.getString("target")
  // True only when the target maps to a feature and the gate reports it disabled; a null gate or
  // an ungated target leaves it false.
  val targetBlocked = target?.let { featureOf(it) }?.let { gate?.isEnabled(it) } == false
  // First configured tab whose feature is not switched off
  val firstTabRoute =
    modules?.getTabs()
      ?.mapNotNull { tabFromKey(it) }
      ?.firstOrNull { tab -> featureOfTab(tab)?.let { gate?.isEnabled(it) == false } != true }
      ?.let { tabRouteName(it) } ?: "home"
  val destination =
    if (targetBlocked) {
      firstTabRoute
    } else {
      // With no configured target, the default fallback "home" becomes the first enabled tab,
      // while any other fallback, e.g. "profile", is used as is.
      target?.let { modules?.getRoute(it) } ?: if (fallback == "home") firstTabRoute else fallback
    }
  if (back?.optString("mode") == "target") {
    if (!popBackStack(destination, inclusive = false)) {
      navigate(destination) {
        launchSingleTop = true
        // Popping the current entry inclusively swaps it for the destination, so back does not
        // return to the page being left.
        popUpTo(currentDestination?.id ?: graph.id) { inclusive = true }
      }
    }
  } else if (!popBackStack()) {
    navigate(destination) { launchSingleTop = true }
  }
}

/**
 * Loading proceeds only for ad-showing routes, the reward video page, or a request already in
 * flight. A false connection state stops it, while a null state still lets it through.
 */
private fun ensureRewardLoaded(shouldLoad: Boolean, requestedRoute: String?, ads: RewardBoxController, attempted: State<Boolean?>) {
  if ((shouldLoad || requestedRoute == "rewardVideo" || ads.uiState().loading).not()) return
  if (attempted.value == false) return
  ads.refresh()
}

/**
 * Navigation errors are logged instead of thrown. Opening an article while one is on top pops the
 * old one first, so on "article/{id}" navigating to "article/42" replaces it rather than stacking.
 */
fun NavHostController.navigateSafely(route: String, builder: NavOptionsBuilder.() -> Unit = {}) {
  runCatching {
    if (route.substringBefore('/') == "article" && currentDestination?.route == "article/{id}") {
      popBackStack()
    }
    navigate(route, builder)
  }.onFailure { error -> Log.w("nav", "导航未执行：$route", error) }
}

/*
 * Builds the app's root screen: a navigation host holding every destination, with overlay hosts
 * drawn above it inside the same Box. All visibility rules come from state objects passed in from
 * outside, such as sheet and dialog flags, the error text, user and account state and the reward
 * controllers. The overlays also write into the same flags, so one overlay opening hides or blocks
 * the others. Those combined checks also decide whether a background sync effect may run. The
 * companion object holds small read and write helpers and registers the navigation graph.
 */
package app.nav

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.navArgument
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import app.invite.NewUserRewardPromptHost
import app.invite.RegistrationRewardHost
import app.invite.RewardClaimController
import app.message.MessageDetailScreen
import app.message.MessagesScreen
import app.model.AppMe
import app.net.ServiceMaintenance
import app.reward.RewardBoxController
import app.startup.AppContainer
import app.startup.PushTokenRegistrar
import app.ui.components.AppMessageHost
import app.ui.components.BottomBar
import app.ui.components.IncomeNoticeHost
import app.ui.components.RewardBoxDialog
import app.ui.components.RewardCelebrationHost
import app.ui.components.ContentType
import app.ui.components.NotifyState
import app.ui.components.StateMapHolder
import app.ui.components.RewardBoxLedgerDialog

/**
 * Owns none of its state; every flag and state holder comes from the caller. currentRoute and
 * lifecycleState are plain values, not State, so a change to them shows up here only when the
 * caller builds this object again with new values.
 */
internal class AppNavContent(
    private val connection: SwipeOffsetConnection,
    private val navController: NavHostController,
    private val routes: Set<String>,
    private val navArgs: NavGraphArgs,
    private val container: AppContainer,
    private val startRoute: String,
    private val context: Context,
    private val rewardBoxController: RewardBoxController,
    private val tabRoutes: Set<ContentType>,
    private val enrollState: State<Long>,
    private val userState: State<AppMe?>,
    private val counterState: State<Int?>,
    private val currentRoute: String?,
    private val lifecycleState: Lifecycle.State?,
    private val claimController: RewardClaimController,
    private val canShowBar: Boolean,
    private val stateMapHolder: StateMapHolder,
    private val notifyState: NotifyState,
    private val ledgerDetail: MutableState<String?>,
    private val pendingEntry: State<PushTokenRegistrar.PermissionRequest?>,
    private val currentLabel: State<String?>,
    private val labelState: State<String?>,
    private val sheetVisible: MutableState<Boolean>,
    private val dialogVisible: MutableState<Boolean>,
    private val nullableFlag: State<Boolean?>,
    private val routeState: State<String?>,
) {
    /**
     * Order matters: in a Box, later children draw above earlier ones. The NavHost is therefore at
     * the bottom, then the bottom bar and the reward overlays, then the error dialog, and
     * MessageHost ends up on top.
     */
    @Composable
    internal fun BoxScope.renderAppViewport() {
        // Attaching the nested scroll connection to the whole NavHost lets scrolling in any
        // destination reach the same connection.
        val chromeEdgeModifier = Modifier.nestedScroll(connection)
        // The start destination is always "splash", whatever startRoute holds. startRoute is
        // instead handed to the splash, login and referrer screens. Forward navigation uses the
        // forward builders, and pops use the backward ones; all of them receive routes.
        NavHost(
            navController = navController,
            startDestination = "splash",
            modifier = chromeEdgeModifier,
            enterTransition = { forwardEnter(this, routes) },
            exitTransition = { forwardExit(this, routes) },
            popEnterTransition = { backwardEnter(this, routes) },
            popExitTransition = { backwardExit(this, routes) },
        ) {
            // The graph lambda only registers destinations. Composables are created per back stack
            // entry when navigated to.
            buildNavGraph(
                navArgs = navArgs,
                container = container,
                startRoute = startRoute,
                navController = navController,
                context = context,
                routes = routes,
                rewardBoxController = rewardBoxController,
                notifyState = notifyState,
                tabRoutes = tabRoutes,
                ledgerDetail = ledgerDetail,
                enrollState = enrollState,
                userState = userState,
                counterState = counterState,
            )
        }
        // Both flows are collected with lifecycle awareness. Reading .value further down in this
        // function subscribes it to recomposition whenever either flow emits.
        val rewardVideoPlaying = container.eventLog.exclusiveLocked.collectAsStateWithLifecycle()
        val homeNavData = container.apiClient.maintenanceFlow.collectAsStateWithLifecycle()
        // A non-null navData blocks the sync check below and also hides the income notice.
        val navData = unwrapNavData(homeNavData)
        // Auto sync only runs on a known route with the current user's entry unrestricted and no overlay open.
        val syncAllowed = navData == null && currentRoute in routes &&
            lifecycleState == Lifecycle.State.RESUMED &&
            readNavEntryValue(pendingEntry) == null &&
            readCurrentLabel(currentLabel) == null &&
            readLabelValue(labelState) == null &&
            !unwrapBoolean(rewardVideoPlaying) &&
            !isFlagActive(sheetVisible) &&
            !isFlagSet(dialogVisible) &&
            !rewardBoxController.uiState().loading &&
            getStringValue(ledgerDetail) == null &&
            readInteger(counterState) == null &&
            readMe(userState)?.id == container.storage.userId &&
            readMe(userState)?.entryAccess?.loginRequired == false &&
            readMe(userState)?.entryAccess?.referrerRequired == false &&
            (container.storage.hasPendingSync()
                || claimController.getClaimState() != null
                || claimController.getMessage() != null)
        // The effect is keyed on the boolean, so every flip cancels the running coroutine and
        // starts a new one. It launches on the change to false as well as to true, which is why
        // the flag itself is passed in.
        LaunchedEffect(syncAllowed) {
            snapshotSaveCoroutine(syncAllowed, container)
        }
        // The bar hides while either the dialog or the sheet flag is set. isTop is true both for
        // true and for null, so only an explicit false counts as not on top.
        BottomBar(
            controller = rewardBoxController,
            visible = canShowBar && !isFlagSet(dialogVisible) && !isFlagActive(sheetVisible),
            isTop = readNullableFlag(nullableFlag) != false,
            holder = stateMapHolder,
            modifier = Modifier.align(Alignment.BottomCenter),
            rewardVideoPlaying = unwrapBoolean(rewardVideoPlaying),
        )
        // Shown only on startRoute. Its visibility is written into sheetVisible, and that flag
        // hides the bottom bar, the reward prompt and the income notice and blocks sync. Its own
        // visibility does not read sheetVisible, so raising that flag never hides this host. It
        // does hide while dialogVisible is set.
        RegistrationRewardHost(
            container = container,
            controller = claimController,
            visible = readNavEntryValue(pendingEntry) == null && currentRoute == startRoute &&
                lifecycleState == Lifecycle.State.RESUMED &&
                readLabelValue(labelState) == null &&
                readCurrentLabel(currentLabel) == null &&
                !isFlagSet(dialogVisible) &&
                !rewardBoxController.uiState().loading &&
                getStringValue(ledgerDetail) == null,
            enabled = readNullableFlag(nullableFlag) != false,
            onVisibilityChanged = { onSheetVisibleChange(sheetVisible, it) },
        )
        // Shown only on "home" and only once a claim state exists whose status is not "PENDING".
        // For example, a claim state with status "PENDING" keeps it hidden; the same claim in
        // another status shows it. With a null user id the done check is skipped, so the prompt
        // may appear without a signed-in id. Its visibility goes into dialogVisible, which hides
        // the bottom bar and the registration host and blocks sync.
        NewUserRewardPromptHost(
            container = container,
            isActive = readNavEntryValue(pendingEntry) == null &&
                !isFlagActive(sheetVisible) &&
                container.storage.userId.let { currentUserId ->
                    (currentUserId == null || !container.storage.isRewardPromptDone(currentUserId)) &&
                        claimController.claimState != null &&
                        claimController.claimState?.status != "PENDING" &&
                        currentRoute == "home" &&
                        lifecycleState == Lifecycle.State.RESUMED &&
                        readLabelValue(labelState) == null &&
                        readCurrentLabel(currentLabel) == null &&
                        !rewardBoxController.uiState().loading &&
                        getStringValue(ledgerDetail) == null
                },
            canShow = readNullableFlag(nullableFlag) != false,
            onVisibilityChanged = { onDialogVisibleChange(dialogVisible, it) },
            onClaim = { navigateToNewUserReward(navController) },
        )
        // Errors from the reward box are stored in ledgerDetail. That one shared state gates sync
        // and every overlay above, as well as the dialog below.
        RewardBoxDialog(
            controller = rewardBoxController,
            onLedger = { setRouteText(ledgerDetail, it) },
        )
        // The dialog stays up while ledgerDetail is non-null. Dismissing it sets the state back to
        // null, and that lets the sync check and the hidden overlays become eligible again on the
        // next recomposition.
        getStringValue(ledgerDetail)?.let { errorMessage ->
            RewardBoxLedgerDialog(
                container = container,
                id = errorMessage,
                onDismiss = { clearErrorMessage(ledgerDetail) },
            )
        }
        // Takes its route from routeState, not from currentRoute, so the two can differ if the
        // caller updates them separately.
        RewardCelebrationHost(container, readCurrentRoute(routeState))
        // Shown only on a known, non-null route that is not splash, login or referrer binding,
        // with no overlay, error or pending deep link entry active. Unlike the sync check, it
        // ignores the user and claim state.
        IncomeNoticeHost(
            container = container,
            voiceActive = unwrapNavData(homeNavData) == null &&
                !unwrapBoolean(rewardVideoPlaying) &&
                readNullableFlag(nullableFlag) != false &&
                currentRoute != null &&
                currentRoute !in setOf("splash", "wechatLogin", "bindReferrer") &&
                readNavEntryValue(pendingEntry) == null &&
                readCurrentLabel(currentLabel) == null &&
                readLabelValue(labelState) == null &&
                !isFlagActive(sheetVisible) &&
                !isFlagSet(dialogVisible) &&
                !rewardBoxController.uiState().loading &&
                getStringValue(ledgerDetail) == null,
            sessionId = readCurrentRoute(routeState),
        )
        // Added last and aligned to the same bottom edge as the bar, so messages draw over the
        // bottom bar.
        AppMessageHost(
            state = notifyState,
            modifier = Modifier.align(Alignment.BottomCenter),
            overlay = true,
        )
    }

    /**
     * Thin wrappers that keep the state reads and writes used in the composable in one place.
     */
    private companion object {
        /**
         * Reads State.value, so calling this during composition subscribes the caller to changes.
         */
        fun unwrapBoolean(state: State<Boolean>): Boolean = state.value

        /**
         * A null result means there is no nav data; the sync and income notice checks both require
         * that.
         */
        fun unwrapNavData(state: State<ServiceMaintenance?>): ServiceMaintenance? = state.value

        fun readNavEntryValue(state: State<PushTokenRegistrar.PermissionRequest?>) = state.value

        fun readCurrentLabel(state: State<String?>): String? = state.value

        fun readLabelValue(state: State<String?>): String? = state.value

        fun readNullableFlag(state: State<Boolean?>): Boolean? = state.value

        fun readCurrentRoute(state: State<String?>): String? = state.value

        fun readInteger(state: State<Int?>): Int? = state.value

        fun readMe(state: State<AppMe?>): AppMe? = state.value

        fun getStringValue(state: State<String?>): String? = state.value

        fun isFlagActive(state: State<Boolean>): Boolean = state.value

        fun isFlagSet(state: State<Boolean>): Boolean = state.value

        fun setFlagActive(state: MutableState<Boolean>, value: Boolean) {
            state.value = value
        }

        fun setFlagSetValue(state: MutableState<Boolean>, value: Boolean) {
            state.value = value
        }

        fun setRouteValue(state: MutableState<String?>, value: String?) {
            state.value = value
        }

        /**
         * Passed as the registration host's callback, so that host drives sheetVisible.
         */
        fun onSheetVisibleChange(state: MutableState<Boolean>, visible: Boolean) {
            setFlagActive(state, visible)
        }

        /**
         * Passed as the reward prompt's callback, so that prompt drives dialogVisible.
         */
        fun onDialogVisibleChange(state: MutableState<Boolean>, visible: Boolean) {
            setFlagSetValue(state, visible)
        }

        /**
         * launchSingleTop means that if "newUserReward" is already on top of the back stack, no
         * second copy is pushed.
         */
        fun navigateToNewUserReward(navController: NavHostController) {
            navController.navigate("newUserReward") {
                launchSingleTop = true
            }
        }

        /**
         * Any non-null text set here opens the shared error dialog.
         */
        fun setRouteText(state: MutableState<String?>, value: String) {
            setRouteValue(state, value)
        }

        /**
         * Setting null closes the error dialog and clears the ledgerDetail condition from every
         * visibility check.
         */
        fun clearErrorMessage(state: MutableState<String?>) {
            setRouteValue(state, null)
        }

        /**
         * Registers each destination with appComposable. A route string here must match the
         * strings passed to navigate elsewhere; for example, navigateToNewUserReward relies on
         * "newUserReward". Patterns with a placeholder declare a string argument, and the back
         * stack entry is passed on so the screen can read it.
         */
        fun NavGraphBuilder.buildNavGraph(
            navArgs: NavGraphArgs,
            container: AppContainer,
            startRoute: String,
            navController: NavHostController,
            context: Context,
            routes: Set<String>,
            rewardBoxController: RewardBoxController,
            notifyState: NotifyState,
            tabRoutes: Set<ContentType>,
            ledgerDetail: MutableState<String?>,
            enrollState: State<Long>,
            userState: State<AppMe?>,
            counterState: State<Int?>,
        ) {
            // The splash screen receives startRoute because the host always begins at "splash"
            // rather than at startRoute.
            appComposable(navArgs, "splash") {
                SplashRouteComposable(container, startRoute, navController, context).renderSplashRoute(this, it)
            }
            appComposable(navArgs, "home") {
                HomeScreen(navController, routes, container, rewardBoxController, context, notifyState)
            }
            appComposable(navArgs, "readingFavorites") {
                ReadingFavoritesScreen(navController, container)
            }
            appComposable(navArgs, "readingSubscriptions") {
                ReadingSubscriptionsScreen(navController, container)
            }
            appComposable(navArgs, "reading") {
                ReadingScreen(navController, container, tabRoutes, routes)
            }
            // Shares ledgerDetail, the same state the error dialog reads, with this screen.
            appComposable(navArgs, "rewardVideo") {
                RewardVideoScreen(rewardBoxController, navController, container, ledgerDetail)
            }
            appComposable(navArgs, "tasks") {
                TasksScreen(tabRoutes, navController, routes, container)
            }
            appComposable(navArgs, "shop") {
                ShopScreen(navController, container, tabRoutes, routes)
            }
            appComposable(navArgs, "shopSearch") {
                ShopSearchScreen(navController, container)
            }
            appComposable(navArgs, "scan") {
                ScanScreen(navController, container)
            }
            appComposable(navArgs, "family") {
                FamilyScreen(navController, container)
            }
            // The {id} segment is declared as a string argument, so the screen reads it from the
            // back stack entry as text.
            appComposable(
                navArgs,
                "family/member/{id}",
                listOf(navArgument("id") { type = NavType.StringType }),
            ) { backStackEntry ->
                FamilyMemberScreen(navController, container, backStackEntry)
            }
            appComposable(
                navArgs,
                "shopProduct/{id}",
                listOf(navArgument("id") { type = NavType.StringType }),
            ) { backStackEntry ->
                ShopProductScreen(navController, container, backStackEntry)
            }
            appComposable(navArgs, "shopOrders") {
                ShopOrdersScreen(navController, container)
            }
            // The argument name is orderNo, not id, so the screen must look it up under that name.
            appComposable(
                navArgs,
                "shopOrder/{orderNo}",
                listOf(navArgument("orderNo") { type = NavType.StringType }),
            ) { backStackEntry ->
                ShopOrderScreen(navController, container, backStackEntry)
            }
            appComposable(navArgs, "shopAddresses") {
                ShopAddressesScreen(navController, container)
            }
            appComposable(navArgs, "mine") {
                MineScreen(navController, routes, container)
            }
            appComposable(navArgs, "search") {
                SearchScreen(navController, container)
            }
            // Four routes map to one GiftScreen, told apart by the page key: "gifts" gets "hall",
            // "gift/{id}" gets "activity", and so on.
            for ((route, page) in listOf(
                "gifts" to "hall",
                "gift/{id}" to "activity",
                "giftVouchers" to "vouchers",
                "giftVoucher/{id}" to "voucher",
            )) {
                // An id argument is declared only when the pattern contains "{id}". "gifts" and
                // "giftVouchers" get an empty list, while the two detail routes get one string id.
                appComposable(
                    navArgs,
                    route,
                    if (route.contains("{id}")) {
                        listOf(navArgument("id") { type = NavType.StringType })
                    } else {
                        emptyList()
                    },
                ) { backStackEntry ->
                    GiftScreen(page, navController, backStackEntry)
                }
            }
            appComposable(navArgs, "signIn") {
                SignInScreen(navController, container)
            }
            appComposable(
                navArgs,
                "article/{id}",
                listOf(navArgument("id") { type = NavType.StringType }),
            ) { backStackEntry ->
                ArticleScreen(navController, container, backStackEntry)
            }
            appComposable(
                navArgs,
                "task/{id}",
                listOf(navArgument("id") { type = NavType.StringType }),
            ) { backStackEntry ->
                TaskDetailScreen(navController, container, backStackEntry)
            }
            appComposable(navArgs, "task-search") {
                TaskSearchScreen(container, navController)
            }
            appComposable(navArgs, "task-work") {
                TaskWorkScreen(container, navController)
            }
            // The list screen receives routes but, unlike the detail route below, gets no
            // enrollment state.
            appComposable(navArgs, "enrollments") {
                EnrollmentsScreen(container, navController, routes)
            }
            // Gets enrollState and notifyState directly from the caller, alongside the entry
            // holding the id argument.
            appComposable(
                navArgs,
                "enrollment/{id}",
                listOf(navArgument("id") { type = NavType.StringType }),
            ) { backStackEntry ->
                EnrollmentScreen(container, navController, context, enrollState, notifyState, backStackEntry)
            }
            appComposable(
                navArgs,
                "banner/{id}",
                listOf(navArgument("id") { type = NavType.StringType }),
            ) { backStackEntry ->
                BannerScreen(navController, backStackEntry)
            }
            appComposable(navArgs, "wallet") {
                WalletScreen(navController, container, routes)
            }
            appComposable(navArgs, "walletTx") {
                WalletTxScreen(routes, navController, container)
            }
            appComposable(navArgs, "invite") {
                InviteScreen(navController, container)
            }
            appComposable(navArgs, "inviteDetail") {
                InviteDetailScreen(navController, container)
            }
            appComposable(navArgs, "newUserReward") {
                NewUserRewardScreen(navController, container)
            }
            appComposable(navArgs, "about") {
                AboutScreen(container, navController)
            }
            // The argument is named source, so the screen reads it under that name, not under id.
            appComposable(
                navArgs,
                "supportContacts/{source}",
                listOf(navArgument("source") { type = NavType.StringType }),
            ) { backStackEntry ->
                SupportContactsScreen(navController, container, backStackEntry)
            }
            appComposable(navArgs, "settings") {
                SettingsScreen(navController, container)
            }
            appComposable(navArgs, "profileEdit") {
                ProfileEditScreen(navController, container)
            }
            // Receives userState and counterState, the same states the sync check reads. This
            // route is also excluded from the income notice.
            appComposable(navArgs, "wechatLogin") {
                WechatLoginScreen(container, navController, routes, startRoute, userState, counterState)
            }
            // Receives startRoute like the splash screen; it is also excluded from the income
            // notice.
            appComposable(navArgs, "bindReferrer") {
                BindReferrerScreen(navController, routes, startRoute, container)
            }
            appComposable(navArgs, "bindPhone") {
                BindPhoneScreen(navController, routes, container)
            }
            appComposable(navArgs, "deleteAccount") {
                DeleteAccountScreen(navController, container)
            }
            appComposable(navArgs, "identity") {
                IdentityScreen(navController, container)
            }
            appComposable(navArgs, "bindWechat") {
                BindWechatScreen(navController, container)
            }
            appComposable(navArgs, "channel") {
                ChannelScreen(navController, container)
            }
            appComposable(navArgs, "welfare") {
                WelfareScreen(tabRoutes, navController, routes, container)
            }
            appComposable(navArgs, "leaderboard") {
                LeaderboardScreen(navController, container)
            }
            // "feedback", "feedbackNew" and "feedback/{id}" are separate patterns. "feedback"
            // matches only the bare route, and a path with a segment after it goes to the detail
            // screen.
            appComposable(navArgs, "feedback") {
                FeedbackScreen(navController, container)
            }
            appComposable(navArgs, "feedbackNew") {
                FeedbackNewScreen(context, navController, container)
            }
            appComposable(
                navArgs,
                "feedback/{id}",
                listOf(navArgument("id") { type = NavType.StringType }),
            ) { backStackEntry ->
                FeedbackDetailScreen(context, navController, container, backStackEntry)
            }
            appComposable(navArgs, "messages") {
                MessagesScreen(navController, container)
            }
            // Last destination; a "message/{id}" path is matched here, while the bare "messages"
            // route opens the list.
            appComposable(
                navArgs,
                "message/{id}",
                listOf(navArgument("id") { type = NavType.StringType }),
            ) { backStackEntry ->
                MessageDetailScreen(navController, container, backStackEntry)
            }
        }
    }
}

/**
 * AppNav's graph: the NavHost with its overlays, built from the shell's state each composition.
 */
@Composable
internal fun AppNavGraph(
    pageSignalsConnection: SwipeOffsetConnection,
    navController: NavHostController,
    mountedRoutes: Set<String>,
    navState: NavGraphArgs,
    container: AppContainer,
    firstTabRoute: String,
    context: Context,
    ads: RewardBoxController,
    visibleTabs: Set<ContentType>,
    sessionVersion: State<Long>,
    profile: State<AppMe?>,
    pendingVersion: State<Int?>,
    currentRoute: String?,
    lifecycleState: Lifecycle.State?,
    accountTasks: RewardClaimController,
    showAdOnRoute: Boolean,
    overlayHost: StateMapHolder,
    toastHost: NotifyState,
    pendingMessage: MutableState<String?>,
    permissionRequest: State<PushTokenRegistrar.PermissionRequest?>,
    forcedLogout: State<String?>,
    inviteCode: State<String?>,
    pendingDialogShown: MutableState<Boolean>,
    secondaryDialogShown: MutableState<Boolean>,
    connected: State<Boolean?>,
    accountKey: State<String?>,
) {
    val content = AppNavContent(
        pageSignalsConnection, navController, mountedRoutes, navState, container, firstTabRoute, context, ads,
        visibleTabs, sessionVersion, profile, pendingVersion, currentRoute, lifecycleState, accountTasks,
        showAdOnRoute, overlayHost, toastHost, pendingMessage, permissionRequest, forcedLogout, inviteCode,
        pendingDialogShown, secondaryDialogShown, connected, accountKey,
    )
    Box(Modifier.fillMaxSize()) {
        with(content) { renderAppViewport() }
    }
}

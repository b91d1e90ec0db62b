/*
 * Builds the content of the mine destination inside the navigation host: each composition reads
 * the view model's current UI state and hands it, with about thirty callbacks, to MineScreen.
 * Callbacks that act on the view model are remembered per view model instance, and navigation
 * callbacks are remembered per NavHostController instance. Recompositions therefore reuse the same
 * lambda objects until those instances change. Every callback sits in its own replaceable group
 * with a fixed key, and the groups run in a fixed order each pass, because remembered values are
 * matched to their slot by position. The only shared state is the composer's slot table.
 */
package app.nav

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavHostController
import app.mine.MineScreenKt
import app.mine.UpdateViewModel
import routes.ItemRoute
import app.ui.components.ActionButton
import z5.LambdaHolder

/** Mine destination content: binds [UpdateViewModel] actions and navigation routes to the mine screen. */
class AppNavHostContent(
    private val viewModel: UpdateViewModel,
    private val navController: NavHostController,
    private val routes: Set<String?>,
) : Function2<Composer, Int, Unit> {
    /**
     * The runtime calls this as composable content. $changed carries the caller's change bits, and
     * the composer is used for every remember, group and child call. It returns nothing; its
     * effect is the composition it records.
     */
    override fun invoke(
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        // The whole body runs unless the low two bits of $changed equal 2 and the composer is
        // skipping. Only in that case does the else branch keep the output recorded in the
        // previous pass.
        if ((`$changed` and 3) != 2 || !`$composer`.skipping) {
            if (isTraceInProgress()) {
                // The start and end trace events are both guarded by isTraceInProgress. A trace
                // section is opened only when tracing is active, and it is closed after MineScreen
                // returns.
                traceEventStart(
                    1511459917,
                    `$changed`,
                    -1,
                    "com.ad.app.nav.AppNav.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AppNav.kt:774)",
                )
            }

            // Every group below follows this remember pattern. changedInstance compares the
            // instance with the one stored on the last pass, and rememberedValue reads the next
            // slot. A new lambda is stored only when the instance differs or the slot is still
            // Composer.Empty, which is the case on the first composition. For example, if the same
            // view model arrives again, backChanged is false and the earlier lambda in the slot is
            // reused.
            `$composer`.startReplaceGroup(-1542564601)
            val backChanged = `$composer`.changedInstance(this.viewModel)
            val viewModel = this.viewModel
            var backCache = `$composer`.rememberedValue()
            if (backChanged || backCache === Composer.Empty) {
                // The lambda captures the local viewModel copy. It keeps calling handleBack on
                // that instance until a different instance causes a new lambda to be stored.
                backCache = { viewModel.handleBack() }
                `$composer`.updateRememberedValue(backCache)
            }

            // The cast relies on this slot only ever holding what this group writes. Moving or
            // reordering groups could hand a value of another type to this cast.
            val onBack = backCache as Function0<Unit>
            // Each startReplaceGroup must be closed by endReplaceGroup before the next group
            // opens. An unmatched pair breaks the group structure for the rest of the pass.
            `$composer`.endReplaceGroup()
            // ActionButton.Effect receives the remembered back callback on every pass that is not
            // skipped, so an unchanged view model passes the same lambda object each time.
            ActionButton.Effect(onBack, `$composer`, 0)
            // uiState is read fresh on every non-skipped pass and is not remembered, so MineScreen
            // always gets the view model's current value of this property.
            val uiState = this.viewModel.uiState
            val viewModel1 = this.viewModel
            `$composer`.startReplaceGroup(-1542559783)
            val loadChanged = `$composer`.changedInstance(viewModel1)
            var loadCache = `$composer`.rememberedValue()
            if (loadChanged || loadCache === Composer.Empty) {
                // LoadFunction is built with the view model. The same remember rule applies to the
                // refresh, silent refresh, check update and consume message holders below, each
                // keyed on its own copy of the same view model.
                loadCache = LoadFunction(viewModel1)
                `$composer`.updateRememberedValue(loadCache)
            }

            // This value is stored as LambdaHolder<*> here and cast again to Function0<Unit> at
            // the MineScreen call. That second cast throws ClassCastException if the holder's
            // class is not also a no-argument function.
            val onLoad = loadCache as LambdaHolder<*>
            `$composer`.endReplaceGroup()
            val viewModel2 = this.viewModel
            `$composer`.startReplaceGroup(-1542558052)
            val refreshChanged = `$composer`.changedInstance(viewModel2)
            var refreshCache = `$composer`.rememberedValue()
            if (refreshChanged || refreshCache === Composer.Empty) {
                refreshCache = RefreshPageFunction(viewModel2)
                `$composer`.updateRememberedValue(refreshCache)
            }

            val onRefresh = refreshCache as LambdaHolder<*>
            `$composer`.endReplaceGroup()
            val viewModel3 = this.viewModel
            `$composer`.startReplaceGroup(-1542556030)
            val silentRefreshChanged = `$composer`.changedInstance(viewModel3)
            var silentRefreshCache = `$composer`.rememberedValue()
            if (silentRefreshChanged || silentRefreshCache === Composer.Empty) {
                silentRefreshCache = SilentRefreshFunction(viewModel3)
                `$composer`.updateRememberedValue(silentRefreshCache)
            }

            val onSilentRefresh = silentRefreshCache as LambdaHolder<*>
            `$composer`.endReplaceGroup()
            val viewModel4 = this.viewModel
            `$composer`.startReplaceGroup(-1542495360)
            val checkUpdateChanged = `$composer`.changedInstance(viewModel4)
            var checkUpdateCache = `$composer`.rememberedValue()
            if (checkUpdateChanged || checkUpdateCache === Composer.Empty) {
                checkUpdateCache = CheckUpdateFunction(viewModel4)
                `$composer`.updateRememberedValue(checkUpdateCache)
            }

            val onCheckUpdate = checkUpdateCache as LambdaHolder<*>
            `$composer`.endReplaceGroup()
            val viewModel5 = this.viewModel
            `$composer`.startReplaceGroup(-1542477149)
            val consumeMessageChanged = `$composer`.changedInstance(viewModel5)
            var consumeMessageCache = `$composer`.rememberedValue()
            if (consumeMessageChanged || consumeMessageCache === Composer.Empty) {
                consumeMessageCache = PageConsumeMessageFunction(viewModel5)
                `$composer`.updateRememberedValue(consumeMessageCache)
            }

            val onConsumeMessage = consumeMessageCache as LambdaHolder<*>
            `$composer`.endReplaceGroup()

            // The navigation callbacks start here. Each is keyed only on navController, so a new
            // NavHostController instance rebuilds them, while view model changes leave them
            // untouched.
            `$composer`.startReplaceGroup(-1542547814)
            val walletChanged = `$composer`.changedInstance(navController)
            var walletCache = `$composer`.rememberedValue()
            if (walletChanged || walletCache === Composer.Empty) {
                // navigate with a string route needs a destination registered under that route in
                // the controller's graph. Otherwise NavController throws IllegalArgumentException
                // when the callback runs, not when it is created.
                walletCache = { navController.navigate("wallet") }
                `$composer`.updateRememberedValue(walletCache)
            }

            val onNavigateToWallet = walletCache as Function0<Unit>
            `$composer`.endReplaceGroup()
            `$composer`.startReplaceGroup(-1542553891)
            val walletTxChanged = `$composer`.changedInstance(navController)
            var walletTxCache = `$composer`.rememberedValue()
            if (walletTxChanged || walletTxCache === Composer.Empty) {
                walletTxCache = { navController.navigate("walletTx") }
                `$composer`.updateRememberedValue(walletTxCache)
            }

            // The callback passed as onNavigateToDetails opens the walletTx route, so changes to
            // the details action belong here.
            val onNavigateToDetails = walletTxCache as Function0<Unit>
            `$composer`.endReplaceGroup()
            `$composer`.startReplaceGroup(-1542550785)
            val bindWechatChanged = `$composer`.changedInstance(navController)
            var bindWechatCache = `$composer`.rememberedValue()
            if (bindWechatChanged || bindWechatCache === Composer.Empty) {
                bindWechatCache = { navController.navigate("bindWechat") }
                `$composer`.updateRememberedValue(bindWechatCache)
            }

            val onNavigateToBindWechat = bindWechatCache as Function0<Unit>
            `$composer`.endReplaceGroup()
            `$composer`.startReplaceGroup(-1542544934)
            val familyChanged = `$composer`.changedInstance(navController)
            var familyCache = `$composer`.rememberedValue()
            if (familyChanged || familyCache === Composer.Empty) {
                familyCache = { navController.navigate("family") }
                `$composer`.updateRememberedValue(familyCache)
            }

            val onNavigateToFamily = familyCache as Function0<Unit>
            `$composer`.endReplaceGroup()
            `$composer`.startReplaceGroup(-1542541988)
            val messagesChanged = `$composer`.changedInstance(navController)
            var messagesCache = `$composer`.rememberedValue()
            if (messagesChanged || messagesCache === Composer.Empty) {
                messagesCache = { navController.navigate("messages") }
                `$composer`.updateRememberedValue(messagesCache)
            }

            val onNavigateToMessages = messagesCache as Function0<Unit>
            `$composer`.endReplaceGroup()
            `$composer`.startReplaceGroup(-1542538980)
            val feedbackChanged = `$composer`.changedInstance(navController)
            var feedbackCache = `$composer`.rememberedValue()
            if (feedbackChanged || feedbackCache === Composer.Empty) {
                feedbackCache = { navController.navigate("feedback") }
                `$composer`.updateRememberedValue(feedbackCache)
            }

            val onNavigateToFeedback = feedbackCache as Function0<Unit>
            `$composer`.endReplaceGroup()
            `$composer`.startReplaceGroup(-1542506946)
            val bindPhoneChanged = `$composer`.changedInstance(navController)
            var bindPhoneCache = `$composer`.rememberedValue()
            if (bindPhoneChanged || bindPhoneCache === Composer.Empty) {
                bindPhoneCache = { navController.navigate("bindPhone") }
                `$composer`.updateRememberedValue(bindPhoneCache)
            }

            val onNavigateToBindPhone = bindPhoneCache as Function0<Unit>
            `$composer`.endReplaceGroup()
            `$composer`.startReplaceGroup(-1542510112)
            val wechatLoginChanged = `$composer`.changedInstance(navController)
            var wechatLoginCache = `$composer`.rememberedValue()
            if (wechatLoginChanged || wechatLoginCache === Composer.Empty) {
                wechatLoginCache = { navController.navigate("wechatLogin") }
                `$composer`.updateRememberedValue(wechatLoginCache)
            }

            val onNavigateToWechatLogin = wechatLoginCache as Function0<Unit>
            `$composer`.endReplaceGroup()
            `$composer`.startReplaceGroup(-1542501124)
            val settingsChanged = `$composer`.changedInstance(navController)
            var settingsCache = `$composer`.rememberedValue()
            if (settingsChanged || settingsCache === Composer.Empty) {
                settingsCache = { navController.navigate("settings") }
                `$composer`.updateRememberedValue(settingsCache)
            }

            val onNavigateToSettings = settingsCache as Function0<Unit>
            `$composer`.endReplaceGroup()
            `$composer`.startReplaceGroup(-1542493053)
            val newUserRewardChanged = `$composer`.changedInstance(navController)
            var newUserRewardCache = `$composer`.rememberedValue()
            if (newUserRewardChanged || newUserRewardCache === Composer.Empty) {
                newUserRewardCache = { navController.navigate("newUserReward") }
                `$composer`.updateRememberedValue(newUserRewardCache)
            }

            val onNavigateToNewUserReward = newUserRewardCache as Function0<Unit>
            `$composer`.endReplaceGroup()
            `$composer`.startReplaceGroup(-1542489728)
            val profileEditChanged = `$composer`.changedInstance(navController)
            var profileEditCache = `$composer`.rememberedValue()
            if (profileEditChanged || profileEditCache === Composer.Empty) {
                profileEditCache = { navController.navigate("profileEdit") }
                `$composer`.updateRememberedValue(profileEditCache)
            }

            val onNavigateToProfileEdit = profileEditCache as Function0<Unit>
            `$composer`.endReplaceGroup()
            `$composer`.startReplaceGroup(-1542483045)
            val signInChanged = `$composer`.changedInstance(navController)
            var signInCache = `$composer`.rememberedValue()
            if (signInChanged || signInCache === Composer.Empty) {
                signInCache = { navController.navigate("signIn") }
                `$composer`.updateRememberedValue(signInCache)
            }

            val onNavigateToSignIn = signInCache as Function0<Unit>
            `$composer`.endReplaceGroup()
            `$composer`.startReplaceGroup(-1542480134)
            val inviteChanged = `$composer`.changedInstance(navController)
            var inviteCache = `$composer`.rememberedValue()
            if (inviteChanged || inviteCache === Composer.Empty) {
                inviteCache = { navController.navigate("invite") }
                `$composer`.updateRememberedValue(inviteCache)
            }

            val onNavigateToInvite = inviteCache as Function0<Unit>
            `$composer`.endReplaceGroup()
            `$composer`.startReplaceGroup(-1542498215)
            val aboutChanged = `$composer`.changedInstance(navController)
            var aboutCache = `$composer`.rememberedValue()
            if (aboutChanged || aboutCache === Composer.Empty) {
                aboutCache = { navController.navigate("about") }
                `$composer`.updateRememberedValue(aboutCache)
            }

            val onNavigateToAbout = aboutCache as Function0<Unit>
            `$composer`.endReplaceGroup()
            `$composer`.startReplaceGroup(-1542536005)
            val channelChanged = `$composer`.changedInstance(navController)
            var channelCache = `$composer`.rememberedValue()
            if (channelChanged || channelCache === Composer.Empty) {
                channelCache = { navController.navigate("channel") }
                `$composer`.updateRememberedValue(channelCache)
            }

            val onNavigateToChannel = channelCache as Function0<Unit>
            `$composer`.endReplaceGroup()
            `$composer`.startReplaceGroup(-1542504008)
            val scanChanged = `$composer`.changedInstance(navController)
            var scanCache = `$composer`.rememberedValue()
            if (scanChanged || scanCache === Composer.Empty) {
                scanCache = { navController.navigate("scan") }
                `$composer`.updateRememberedValue(scanCache)
            }

            val onNavigateToScan = scanCache as Function0<Unit>
            `$composer`.endReplaceGroup()
            `$composer`.startReplaceGroup(-1542532929)
            val leaderboardChanged = `$composer`.changedInstance(navController)
            var leaderboardCache = `$composer`.rememberedValue()
            if (leaderboardChanged || leaderboardCache === Composer.Empty) {
                leaderboardCache = { navController.navigate("leaderboard") }
                `$composer`.updateRememberedValue(leaderboardCache)
            }

            val onNavigateToLeaderboard = leaderboardCache as Function0<Unit>
            `$composer`.endReplaceGroup()
            `$composer`.startReplaceGroup(-1542527003)
            val readingFavoritesChanged = `$composer`.changedInstance(navController)
            var readingFavoritesCache = `$composer`.rememberedValue()
            if (readingFavoritesChanged || readingFavoritesCache === Composer.Empty) {
                readingFavoritesCache = { navController.navigate("readingFavorites") }
                `$composer`.updateRememberedValue(readingFavoritesCache)
            }

            val onNavigateToReadingFavorites = readingFavoritesCache as Function0<Unit>
            `$composer`.endReplaceGroup()
            `$composer`.startReplaceGroup(-1542523711)
            val giftVouchersChanged = `$composer`.changedInstance(navController)
            var giftVouchersCache = `$composer`.rememberedValue()
            if (giftVouchersChanged || giftVouchersCache === Composer.Empty) {
                giftVouchersCache = { navController.navigate("giftVouchers") }
                `$composer`.updateRememberedValue(giftVouchersCache)
            }

            val onNavigateToGiftVouchers = giftVouchersCache as Function0<Unit>
            `$composer`.endReplaceGroup()
            `$composer`.startReplaceGroup(-1542520385)
            val enrollmentsChanged = `$composer`.changedInstance(navController)
            var enrollmentsCache = `$composer`.rememberedValue()
            if (enrollmentsChanged || enrollmentsCache === Composer.Empty) {
                enrollmentsCache = { navController.navigate("enrollments") }
                `$composer`.updateRememberedValue(enrollmentsCache)
            }

            val onNavigateToEnrollments = enrollmentsCache as Function0<Unit>
            `$composer`.endReplaceGroup()
            `$composer`.startReplaceGroup(-1542517089)
            val shopOrdersChanged = `$composer`.changedInstance(navController)
            var shopOrdersCache = `$composer`.rememberedValue()
            if (shopOrdersChanged || shopOrdersCache === Composer.Empty) {
                shopOrdersCache = { navController.navigate("shopOrders") }
                `$composer`.updateRememberedValue(shopOrdersCache)
            }

            val onNavigateToShopOrders = shopOrdersCache as Function0<Unit>
            `$composer`.endReplaceGroup()
            `$composer`.startReplaceGroup(-1542513840)
            val itemChanged = `$composer`.changedInstance(navController)
            var itemCache = `$composer`.rememberedValue()
            if (itemChanged || itemCache === Composer.Empty) {
                // Like the support callback, this one takes an argument. The item id is chosen by
                // the screen at click time, turned into a route by ItemRoute.forId and passed to
                // navigateRoute; it is not fixed when the lambda is remembered.
                itemCache = { itemId: String -> navController.navigateRoute(ItemRoute.forId(itemId)) }
                `$composer`.updateRememberedValue(itemCache)
            }

            val onNavigateToItem = itemCache as Function1<String, Unit>
            `$composer`.endReplaceGroup()
            `$composer`.startReplaceGroup(-1542529873)
            // The non-short-circuit or makes both changedInstance calls run on every pass. Each
            // call stores its value in a slot, so skipping the second one when the first is true
            // would leave the slot table out of step for the next read.
            val welfareChanged =
                `$composer`.changedInstance(routes) or
                    `$composer`.changedInstance(navController)
            var welfareCache = `$composer`.rememberedValue()
            if (welfareChanged || welfareCache === Composer.Empty) {
                // Unlike the other targets, welfare goes through navigateToTab with the routes
                // set. This lambda is therefore rebuilt when either routes or navController
                // changes instance.
                welfareCache = { navigateToTab(routes, navController, "welfare") }
                `$composer`.updateRememberedValue(welfareCache)
            }

            val onNavigateToWelfare = welfareCache as Function0<Unit>
            `$composer`.endReplaceGroup()
            `$composer`.startReplaceGroup(-1542486608)
            val supportChanged = `$composer`.changedInstance(navController)
            var supportCache = `$composer`.rememberedValue()
            if (supportChanged || supportCache === Composer.Empty) {
                // The source string is appended as a path segment. For a source of "settings" the
                // route is supportContacts/settings, and a value containing a slash adds further
                // segments to the route.
                supportCache = { source: String -> navController.navigate("supportContacts/$source") }
                `$composer`.updateRememberedValue(supportCache)
            }

            val onNavigateToSupportHub = supportCache as Function1<String, Unit>
            `$composer`.endReplaceGroup()
            // The arguments are positional, so their order must match MineScreen's parameter list
            // exactly. Swapping two callbacks of the same type still compiles but wires the wrong
            // action to a control. The call order differs from the remember order above (refresh
            // before load, for example); that is harmless because the two orders are independent.
            MineScreenKt.MineScreen(
                uiState,
                onRefresh as Function0<Unit>,
                onSilentRefresh as Function0<Unit>,
                onLoad as Function0<Unit>,
                onNavigateToWallet,
                onNavigateToDetails,
                onNavigateToBindWechat,
                onNavigateToFamily,
                onNavigateToMessages,
                onNavigateToFeedback,
                onNavigateToBindPhone,
                onNavigateToWechatLogin,
                onNavigateToSettings,
                onCheckUpdate as Function0<Unit>,
                onNavigateToNewUserReward,
                onNavigateToProfileEdit,
                onConsumeMessage as Function0<Unit>,
                null,
                onNavigateToSignIn,
                onNavigateToInvite,
                onNavigateToAbout,
                onNavigateToChannel,
                onNavigateToScan,
                onNavigateToLeaderboard,
                onNavigateToReadingFavorites,
                onNavigateToGiftVouchers,
                onNavigateToEnrollments,
                onNavigateToShopOrders,
                onNavigateToItem,
                onNavigateToWelfare,
                onNavigateToSupportHub,
                `$composer`,
                0,
                0,
                0,
                0,
                131072,
            )
            // Closes the trace section opened at the top of the pass, under the same tracing
            // check.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Skipping leaves every remembered callback and the previous MineScreen output in
            // place without running any of the code above.
            `$composer`.skipToGroupEnd()
        }
    }
}

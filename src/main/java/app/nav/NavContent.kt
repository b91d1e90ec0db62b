/*
 * Connects the discover screen to navigation and to the feed and welfare view models. Content
 * reads the UI state of both view models and gives discoverScreen a set of callbacks. Each
 * callback is memoized with remember, so recompositions reuse the same lambda until one of its
 * keys changes. The callbacks forward to private companion helpers. Those helpers either call a
 * view model or navigate through the NavHostController, using a literal route, a path built by
 * PathEncoder, or setRouteSet with the shared routes set. handleBannerClick routes banner taps by
 * link type, and it can also launch a view intent or report an error through AppMessageState.
 */
package app.nav

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import app.model.DiscoveryBanner
import app.route.PathEncoder
import app.ui.components.AppMessageState
import app.ui.components.RefreshIndicator
import app.ui.discover.FeedViewModel
import app.ui.discover.WelfareClaimViewModel
import app.ui.discover.discoverScreen
import app.reader.ReadingPanel

/**
 * Holds the objects that the Content callbacks capture. They are passed into the companion helpers
 * on every call, so those helpers keep no state of their own.
 */
class NavContent(
    private val feedViewModel: FeedViewModel,
    private val welfareViewModel: WelfareClaimViewModel,
    private val readingPanel: ReadingPanel,
    private val controller: NavHostController,
    private val routes: Set<String>,
    private val scope: AnimatedContentScope,
    private val context: Context,
    private val messageState: AppMessageState
) {
    /**
     * Must run inside composition because it calls remember. Each remember key list names the
     * objects its lambda captures, so a new controller, view model or routes set produces a fresh
     * callback instead of one that still holds the old instance.
     */
    @Composable
    fun Content() {
        // The refresh indicator uses the idle-guarded refresh, while the screen's own onRefresh
        // below forces a refresh. Both reload the initial welfare claim afterwards.
        val onResetHome = remember(feedViewModel, welfareViewModel) {
            { resetHomeAndSync(feedViewModel, welfareViewModel) }
        }
        RefreshIndicator(onRefresh = onResetHome)
        // Read during composition and passed on as a value, so the screen sees new state only when
        // Content recomposes.
        val feedUiState = feedViewModel.uiState
        // Bound method references are also remembered, which keeps their identity stable across
        // recompositions and avoids handing the screen a new instance each time.
        val onLoadMore = remember(feedViewModel) { feedViewModel::loadMore }
        val onResetPrimary = remember(feedViewModel, welfareViewModel) {
            { resetPrimaryAndSync(feedViewModel, welfareViewModel) }
        }
        val onWallet = remember(controller) { { navigateToWallet(controller) } }
        val onWalletTx = remember(controller) { { navigateToWalletTx(controller) } }
        val onScan = remember(controller) { { navigateToScan(controller) } }
        val onMessages = remember(controller) { { navigateToMessages(controller) } }
        val onReadingById = remember(controller) { { id: String -> navigateToReadingById(controller, id) } }
        // Reading, tasks and shop go through setRouteSet together with the routes set, rather than
        // a plain navigate call, so routes is part of their keys.
        val onReading = remember(controller, routes) { { navigateToReading(routes, controller) } }
        val onTasks = remember(controller, routes) { { navigateToTasks(routes, controller) } }
        val onSignIn = remember(controller) { { navigateToSignIn(controller) } }
        val onInvite = remember(controller) { { navigateToInvite(controller) } }
        val onShop = remember(controller, routes) { { navigateToShop(routes, controller) } }
        val onProductById = remember(controller) { { id: String -> navigateToProductById(controller, id) } }
        val onResetStore = remember(feedViewModel, welfareViewModel) {
            { resetStoreAndSync(feedViewModel, welfareViewModel) }
        }
        val onCategoryById = remember(controller) { { id: String -> navigateToCategoryById(controller, id) } }
        val onProfileEdit = remember(controller) { { navigateToProfileEdit(controller) } }
        val onFamily = remember(controller) { { navigateToFamily(controller) } }
        val onCollectionById = remember(controller) { { id: String -> navigateToCollectionById(controller, id) } }
        val onGifts = remember(controller) { { navigateToGifts(controller) } }
        val welfareUiState = welfareViewModel.uiState
        val onClearShareCopy = remember(readingPanel) { readingPanel::clearShareCopy }
        val onClaimWelfare = remember(welfareViewModel) { welfareViewModel::claimWelfare }
        val onReviewWelfare = remember(welfareViewModel) { welfareViewModel::reviewWelfare }
        val onWelfareQrLogin = remember(welfareViewModel) { welfareViewModel::startQrLogin }
        val onClearWelfareQr = remember(welfareViewModel) { welfareViewModel::clearQr }
        val onWelfareShare = remember(welfareViewModel) { welfareViewModel::share }
        val onClearWelfareShare = remember(welfareViewModel) { welfareViewModel::clearShare }
        val onClearWelfareError = remember(welfareViewModel) { welfareViewModel::clearError }
        val onResetSecondary = remember(feedViewModel, welfareViewModel) {
            { resetSecondaryAndSync(feedViewModel, welfareViewModel) }
        }
        val onMessageById = remember(controller) { { id: String -> navigateToMessageById(controller, id) } }
        // Keyed on every object handleBannerClick receives, so a change to any one of them
        // rebuilds the handler.
        val onBanner = remember(controller, scope, messageState, context, routes) {
            { banner: DiscoveryBanner ->
                handleBannerClick(controller, scope, messageState, context, routes, banner)
            }
        }

        discoverScreen(
            uiState = feedUiState,
            onRefresh = onResetPrimary,
            onWallet = onWallet,
            onWalletTx = onWalletTx,
            onScan = onScan,
            onMessages = onMessages,
            onReadingById = onReadingById,
            onReading = onReading,
            onTasks = onTasks,
            onSignIn = onSignIn,
            onInvite = onInvite,
            onShop = onShop,
            onProductById = onProductById,
            onLoadMore = onLoadMore,
            onResetStore = onResetStore,
            onCategoryById = onCategoryById,
            onProfileEdit = onProfileEdit,
            onFamily = onFamily,
            onCollectionById = onCollectionById,
            onGifts = onGifts,
            welfareUiState = welfareUiState,
            onClearShareCopy = onClearShareCopy,
            onClaimWelfare = onClaimWelfare,
            onReviewWelfare = onReviewWelfare,
            onWelfareQrLogin = onWelfareQrLogin,
            onClearWelfareQr = onClearWelfareQr,
            onWelfareShare = onWelfareShare,
            onClearWelfareShare = onClearWelfareShare,
            onClearWelfareError = onClearWelfareError,
            onResetSecondary = onResetSecondary,
            onMessageById = onMessageById,
            onBanner = onBanner
        )
    }

    companion object {
        /**
         * Refreshes the feed only through the idle-guarded call, then reloads the welfare claim.
         * The feed step always runs first.
         */
        private fun resetHomeAndSync(
            feedViewModel: FeedViewModel,
            welfareViewModel: WelfareClaimViewModel
        ) {
            feedViewModel.refreshIfIdle()
            welfareViewModel.loadInitialClaim()
        }

        /**
         * Backs the screen's onRefresh. Unlike the home reset, it calls forceRefresh before
         * reloading the welfare claim.
         */
        private fun resetPrimaryAndSync(
            feedViewModel: FeedViewModel,
            welfareViewModel: WelfareClaimViewModel
        ) {
            feedViewModel.forceRefresh()
            welfareViewModel.loadInitialClaim()
        }

        /**
         * Literal-route helpers pass the route string straight to the controller. The string must
         * match a destination registered in the nav graph, or navigate throws.
         */
        private fun navigateToWallet(controller: NavHostController) {
            controller.navigate("wallet")
        }

        private fun navigateToWalletTx(controller: NavHostController) {
            controller.navigate("walletTx")
        }

        private fun navigateToScan(controller: NavHostController) {
            controller.navigate("scan")
        }

        private fun navigateToMessages(controller: NavHostController) {
            controller.navigate("messages")
        }

        /**
         * Id-based helpers build the path with PathEncoder and hand it to navigateToRoute instead
         * of calling navigate directly.
         */
        private fun navigateToReadingById(controller: NavHostController, id: String) {
            navigateToRoute(controller, PathEncoder.readingPath(id))
        }

        private fun navigateToReading(routes: Set<String>, controller: NavHostController) {
            setRouteSet(routes, controller, "reading")
        }

        private fun navigateToTasks(routes: Set<String>, controller: NavHostController) {
            setRouteSet(routes, controller, "tasks")
        }

        private fun navigateToSignIn(controller: NavHostController) {
            controller.navigate("signIn")
        }

        private fun navigateToInvite(controller: NavHostController) {
            controller.navigate("invite")
        }

        private fun navigateToShop(routes: Set<String>, controller: NavHostController) {
            setRouteSet(routes, controller, "shop")
        }

        private fun navigateToProductById(controller: NavHostController, id: String) {
            navigateToRoute(controller, PathEncoder.productPath(id))
        }

        /**
         * Runs the same steps as resetHomeAndSync: an idle-guarded feed refresh, then a welfare
         * claim reload.
         */
        private fun resetStoreAndSync(
            feedViewModel: FeedViewModel,
            welfareViewModel: WelfareClaimViewModel
        ) {
            feedViewModel.refreshIfIdle()
            welfareViewModel.loadInitialClaim()
        }

        private fun navigateToCategoryById(controller: NavHostController, id: String) {
            navigateToRoute(controller, PathEncoder.categoryPath(id))
        }

        private fun navigateToProfileEdit(controller: NavHostController) {
            controller.navigate("profileEdit")
        }

        private fun navigateToFamily(controller: NavHostController) {
            controller.navigate("family")
        }

        private fun navigateToCollectionById(controller: NavHostController, id: String) {
            navigateToRoute(controller, PathEncoder.collectionPath(id))
        }

        private fun navigateToGifts(controller: NavHostController) {
            controller.navigate("gifts")
        }

        /**
         * Calls reset on the feed instead of a refresh, then reloads the welfare claim like the
         * other resets.
         */
        private fun resetSecondaryAndSync(
            feedViewModel: FeedViewModel,
            welfareViewModel: WelfareClaimViewModel
        ) {
            feedViewModel.reset()
            welfareViewModel.loadInitialClaim()
        }

        private fun navigateToMessageById(controller: NavHostController, id: String) {
            navigateToRoute(controller, PathEncoder.messagePath(id))
        }

        /**
         * Dispatches a banner tap on its linkType. Several cases do nothing and show no message: a
         * linkType outside the listed cases, a PAGE banner whose page is null or unlisted, and a
         * PRODUCT, MESSAGE or READING banner whose targetId is null. Page names map onto the route
         * helpers, so "sign_in" reaches the "signIn" destination, and tasks, shop and reading use
         * the routes set.
         */
        private fun handleBannerClick(
            controller: NavHostController,
            scope: AnimatedContentScope,
            messageState: AppMessageState,
            context: Context,
            routes: Set<String>,
            banner: DiscoveryBanner
        ) {
            when (banner.linkType) {
                "PAGE" -> banner.page?.let { page ->
                    when (page) {
                        "wallet" -> navigateToWallet(controller)
                        "sign_in" -> navigateToSignIn(controller)
                        "invite" -> navigateToInvite(controller)
                        "tasks" -> navigateToTasks(routes, controller)
                        "shop" -> navigateToShop(routes, controller)
                        "reading" -> navigateToReading(routes, controller)
                        "family" -> navigateToFamily(controller)
                        "messages" -> navigateToMessages(controller)
                    }
                }

                "PRODUCT" -> banner.targetId?.let { id ->
                    navigateToRoute(controller, PathEncoder.productPath(id))
                }

                "DETAIL" -> {
                    // DETAIL banners are addressed by the banner's own id, not by targetId as the
                    // other id-based types are.
                    val id = banner.id
                    navigateToRoute(controller, PathEncoder.detailPath(id))
                }

                "MESSAGE" -> banner.targetId?.let { id ->
                    navigateToRoute(controller, PathEncoder.messagePath(id))
                }

                "READING" -> banner.targetId?.let { id ->
                    navigateToRoute(controller, PathEncoder.readingPath(id))
                }

                "EXTERNAL" -> {
                    // A null URL becomes an empty string. That parses to a Uri with no scheme, so
                    // it fails the check below and falls to the unavailable-link message.
                    val uri = Uri.parse(banner.externalUrl.orEmpty())
                    // Only web links with a non-blank host are opened externally
                    val isWebUrl =
                        uri.scheme in listOf("http", "https") && uri.host?.isNotBlank() == true
                    if (isWebUrl) {
                        // runCatching catches the exception that startActivity throws, such as
                        // when no activity can handle the view intent. The failure branch then
                        // shows an error message instead of letting the tap crash.
                        runCatching {
                            context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                        }.onFailure {
                            messageState.e("暂时无法打开链接")
                        }
                    } else {
                        // Shown whenever the URL is not an http or https link with a non-blank
                        // host, including when the banner has no URL at all.
                        messageState.e("链接不可用")
                    }
                }
            }
        }
    }
}

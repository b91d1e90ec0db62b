/*
 * Turns the discover screen's user actions into navigation and data refreshes. The class holds the
 * home and welfare view models, the reward box, the nav controller, the set of routes and the UI
 * helpers, and its Content composable builds remembered callbacks for DiscoverScreen. Each
 * callback hands its captured dependencies to a stateless companion helper, so the helpers need no
 * instance state. Banner taps go through handleBannerClick, which picks between an external
 * browser intent, a named page and an id-based detail route.
 */
package app.nav

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import app.discover.DiscoverScreen
import app.discover.HomeViewModel
import app.discover.WelfareViewModel
import app.model.DiscoveryBanner
import app.reward.RewardBoxController
import app.nav.RoutePaths
import app.ui.components.NotifyState
import app.ui.components.OnResumeEffect

/**
 * Its constructor parameters are fixed for the life of the instance, and Content uses them as the
 * keys of its remember calls, so a callback is rebuilt only when the object it captures changes.
 */
internal class NavGraphContent(
    private val homeViewModel: HomeViewModel,
    private val welfareViewModel: WelfareViewModel,
    private val rewardBox: RewardBoxController,
    private val controller: NavHostController,
    private val routeSet: Set<String>,
    private val scope: AnimatedContentScope,
    private val context: Context,
    private val notify: NotifyState
) {
    /**
     * Every callback is wrapped in remember keyed on exactly what it captures, so recomposition
     * keeps passing the same lambda instances to DiscoverScreen.
     */
    @Composable
    fun Content() {
        // Refresh home and welfare data through the screen-level effect
        val refreshOnResume = remember(homeViewModel, welfareViewModel) {
            { -> NavGraphContent.clearAndReloadAll(homeViewModel, welfareViewModel) }
        }
        // On each resume, clearAndReloadAll runs refreshIfStale on the home model and then
        // restarts welfare observation.
        OnResumeEffect(refreshOnResume)
        // Both states are read on every recomposition; only the callbacks are cached.
        val uiState = homeViewModel.uiState
        val welfareState = welfareViewModel.uiState
        // Stable method references for Composable lambda params (avoid recomposition)
        val welfareReserve = remember(welfareViewModel) { ReserveRef(welfareViewModel) }
        val welfareClaim = remember(welfareViewModel) { ClaimRef(welfareViewModel) }
        val welfareRefresh = remember(welfareViewModel) { RefreshFunction(welfareViewModel) }
        val welfareCheck = remember(welfareViewModel) { CheckFunction(welfareViewModel) }
        val welfareOpenPage = remember(welfareViewModel) { OpenPageFunction(welfareViewModel) }
        val welfareDismiss = remember(welfareViewModel) { DismissFunction(welfareViewModel) }
        val welfareConsumeMessage = remember(welfareViewModel) { ConsumeMessageFunction(welfareViewModel) }
        // The reward wrapper is keyed on rewardBox alone, because that is the only object it is
        // built from.
        val openNavForReward = remember(rewardBox) { OpenNavFunction(rewardBox) }
        val homeConsumeMessage = remember(homeViewModel) { SessionConsumeMessageRef(homeViewModel) }
        
        // Stable lambda references — prevents recomposition of entire DiscoverScreen tree
        val clearAndReloadCallback = remember(homeViewModel, welfareViewModel) {
            { -> NavGraphContent.clearAndReloadState(homeViewModel, welfareViewModel) }
        }
        // This differs from clearAndReloadCallback only on the home side, where it calls
        // cancelAndReload instead of reload; both restart welfare observation.
        val refreshAndReloadCallback = remember(homeViewModel, welfareViewModel) {
            { -> NavGraphContent.refreshAndReload(homeViewModel, welfareViewModel) }
        }
        // Pull-to-refresh uses reload, the smart refresh uses cancelAndReload, and
        // onEnsureLoggedIn reuses the same stale-check refresh as the resume effect.
        DiscoverScreen(
          uiState = uiState,
          onRefresh = clearAndReloadCallback,
          onOpenWallet = remember(controller) { { -> NavGraphContent.openWallet(controller) } },
          onOpenWalletTx = remember(controller) { { -> NavGraphContent.openWalletTx(controller) } },
          onOpenScan = remember(controller) { { -> NavGraphContent.openScan(controller) } },
          onOpenMessages = remember(controller) { { -> NavGraphContent.openMessages(controller) } },
          onOpenArticle = remember(controller) { { articleId: String -> NavGraphContent.openArticle(controller, articleId) } },
          onOpenLearn = remember(routeSet, controller) { { -> NavGraphContent.openLearn(routeSet, controller) } },
          onOpenTasks = remember(routeSet, controller) { { -> NavGraphContent.openTasks(routeSet, controller) } },
          onOpenSignIn = remember(controller) { { -> NavGraphContent.openSignIn(controller) } },
          onOpenInvite = remember(controller) { { -> NavGraphContent.openInvite(controller) } },
          onOpenShopTab = remember(routeSet, controller) { { -> NavGraphContent.openShopTab(routeSet, controller) } },
          onOpenProduct = remember(controller) { { productId: String -> NavGraphContent.openProduct(controller, productId) } },
          onConsumeMessage = homeConsumeMessage as () -> Unit,
          onEnsureLoggedIn = remember(homeViewModel, welfareViewModel) {
            { -> NavGraphContent.clearAndReloadAll(homeViewModel, welfareViewModel) }
          },
          onOpenTask = remember(controller) { { taskId: String -> NavGraphContent.openTask(controller, taskId) } },
          onOpenProfileEdit = remember(controller) { { -> NavGraphContent.openProfileEdit(controller) } },
          onOpenFamily = remember(controller) { { -> NavGraphContent.openFamily(controller) } },
          onOpenCourse = remember(controller) { { courseId: String -> NavGraphContent.openCourse(controller, courseId) } },
          onSmartClaim = openNavForReward as () -> Unit,
          onOpenGifts = remember(controller) { { -> NavGraphContent.openGifts(controller) } },
          onOpenWelfare = remember(routeSet, controller) { { -> NavGraphContent.openWelfare(routeSet, controller) } },
          welfareState = welfareState,
          onReserve = welfareReserve,
          onClaim = welfareClaim,
          onWelfareRefresh = welfareRefresh,
          onWelfareCheckEligibility = welfareCheck,
          onWelfareOpenPage = welfareOpenPage,
          onDismiss = welfareDismiss,
          onConsumeWelfareMessage = welfareConsumeMessage,
          onSmartRefresh = refreshAndReloadCallback,
          onOpenMessageWithId = remember(controller) { { messageId: String -> NavGraphContent.openMessageWithId(controller, messageId) } },
          onOpenBanner = remember(controller, scope, context, routeSet) {
            { banner: DiscoveryBanner -> NavGraphContent.handleBannerClick(controller, scope, notify, context, routeSet, banner) }
          }
        )
    }

    /**
     * The helpers take every dependency as a parameter, so the remembered lambdas above capture
     * only the objects named in their remember keys, and no helper keeps state between calls.
     */
    companion object {
        /**
         * Id-based destinations get their route string from RoutePaths instead of a fixed
         * literal.
         */
        private fun openMessageWithId(controller: NavHostController, messageId: String) {
            controller.navigateSafely(RoutePaths.messageRoute(messageId))
        }

        /**
         * Screens that take no argument are opened by their literal route name.
         */
        fun openWallet(controller: NavHostController) {
            controller.navigateSafely("wallet")
        }

        private fun openWalletTx(controller: NavHostController) {
            controller.navigateSafely("walletTx")
        }

        private fun openScan(controller: NavHostController) {
            controller.navigateSafely("scan")
        }

        private fun openMessages(controller: NavHostController) {
            controller.navigateSafely("messages")
        }

        fun openArticle(controller: NavHostController, articleId: String) {
            controller.navigateSafely(RoutePaths.articleRoute(articleId))
        }

        /**
         * Tab destinations go through navigateTab together with routeSet, unlike the direct
         * navigate calls used for other screens.
         */
        private fun openLearn(routeSet: Set<String>, controller: NavHostController) {
            navigateTab(routeSet, controller, "reading")
        }

        fun openTasks(routeSet: Set<String>, controller: NavHostController) {
            navigateTab(routeSet, controller, "tasks")
        }

        fun openSignIn(controller: NavHostController) {
            controller.navigateSafely("signIn")
        }

        fun openInvite(controller: NavHostController) {
            controller.navigateSafely("invite")
        }

        private fun openShopTab(routeSet: Set<String>, controller: NavHostController) {
            navigateTab(routeSet, controller, "shop")
        }

        private fun openProduct(controller: NavHostController, productId: String) {
            controller.navigateSafely(RoutePaths.shopProductRoute(productId))
        }

        /**
         * The home model is asked for cancelAndReload before welfare observation restarts.
         */
        private fun refreshAndReload(homeViewModel: HomeViewModel, welfareViewModel: WelfareViewModel) {
            homeViewModel.cancelAndReload()
            welfareViewModel.start()
        }

        private fun openGifts(controller: NavHostController) {
            controller.navigateSafely("gifts")
        }

        private fun openWelfare(routeSet: Set<String>, controller: NavHostController) {
            navigateTab(routeSet, controller, "welfare")
        }

        /**
         * Called both from the resume effect and from onEnsureLoggedIn, so both paths refresh home
         * only if it is stale.
         */
        fun clearAndReloadAll(homeViewModel: HomeViewModel, welfareViewModel: WelfareViewModel) {
            homeViewModel.refreshIfStale()
            welfareViewModel.start()
        }

        /**
         * The task id is passed to RoutePaths.taskRoute.
         */
        fun openTask(controller: NavHostController, taskId: String) {
            controller.navigateSafely(RoutePaths.taskRoute(taskId))
        }

        fun openProfileEdit(controller: NavHostController) {
            controller.navigateSafely("profileEdit")
        }

        private fun openFamily(controller: NavHostController) {
            controller.navigateSafely("family")
        }

        fun openCourse(controller: NavHostController, courseId: String) {
            controller.navigateSafely(RoutePaths.enrollmentRoute(courseId))
        }

        /**
         * This is the pull-to-refresh path: the home model is reloaded unconditionally, and then
         * welfare observation restarts.
         */
        private fun clearAndReloadState(homeViewModel: HomeViewModel, welfareViewModel: WelfareViewModel) {
            homeViewModel.reload()
            welfareViewModel.start()
        }

        /**
         * It dispatches on banner.linkType; a value outside the six handled cases falls through
         * the when and does nothing.
         */
        private fun handleBannerClick(
          controller: NavHostController,
          scope: AnimatedContentScope,
          notify: NotifyState,
          context: Context,
          routeSet: Set<String>,
          banner: DiscoveryBanner
        ) {
            when (banner.linkType) {
                "EXTERNAL" -> {
                    // A null URL becomes an empty string, which parses with no scheme and is
                    // rejected by the check below.
                    val externalUrl = banner.externalUrl
                    val uri = Uri.parse(externalUrl ?: "")
                    // Security: only allow http/https schemes with a non-blank host
                    if (uri.scheme !in listOf("http", "https") || uri.host.isNullOrBlank()) {
                        notify.show("链接不可用")
                        return
                    }
                    // ACTION_VIEW lets the system choose the app that handles the link.
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    // If startActivity throws, for example ActivityNotFoundException when no app
                    // can handle the link, the error is caught and a notice is shown instead of
                    // crashing.
                    runCatching {
                         context.startActivity(intent)
                     }.onFailure { notify.show("暂时无法打开链接") }
                }
                "PAGE" -> {
                    // A page name is mapped to a route: tabs go through navigateTab, other screens
                    // through navigate, and "sign_in" maps to the route "signIn". A null or
                    // unlisted page does nothing.
                    val page = banner.page
                    when (page) {
                        "tasks" -> navigateTab(routeSet, controller, "tasks")
                        "wallet" -> controller.navigateSafely("wallet")
                        "shop" -> navigateTab(routeSet, controller, "shop")
                        "messages" -> controller.navigateSafely("messages")
                        "reading" -> navigateTab(routeSet, controller, "reading")
                        "sign_in" -> controller.navigateSafely("signIn")
                        "family" -> controller.navigateSafely("family")
                        "invite" -> controller.navigateSafely("invite")
                    }
                }
                "DETAIL" -> {
                    // DETAIL builds its route from banner.id and needs no targetId, so it has no
                    // null check.
                    controller.navigateSafely(RoutePaths.bannerRoute(banner.id))
                }
                "PRODUCT" -> {
                    // If targetId is missing, the click returns without navigating or showing a
                    // notice.
                    val targetId = banner.targetId ?: return
                    controller.navigateSafely(RoutePaths.shopProductRoute(targetId))
                }
                "READING" -> {
                    // Same rule as PRODUCT: with no targetId the click is ignored, and otherwise
                    // it opens the article route.
                    val targetId = banner.targetId ?: return
                    controller.navigateSafely(RoutePaths.articleRoute(targetId))
                }
                "MESSAGE" -> {
                    // MESSAGE uses the same route as openMessageWithId, built from targetId.
                    val targetId = banner.targetId ?: return
                    controller.navigateSafely(RoutePaths.messageRoute(targetId))
                }
            }
        }
    }
}

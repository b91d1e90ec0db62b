/*
 * Renders the home page's sections inside a lazy list item, deciding for each section node whether
 * to draw it and how. For each node supplied by the home page layout, the node's data becomes a
 * GridMenu tagged with the node's key, and its type selects a visibility test against
 * DiscoverState and WelfareState. Task, reading and product sections go through SectionRenderer
 * with the one click callback that matches their type. Every other type is wrapped in a styled
 * SectionCard and handed to DiscoverSectionContent with the full set of callbacks. The state and
 * callbacks are fixed at construction and only read during composition.
 */
package app.ui.discover

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalInspectionMode
import app.model.AppResources
import app.model.BenefitType
import app.model.GridMenu
import app.theme.AppColors
import app.ui.components.ComponentStyleScope
import app.ui.sections.HomeSection
import app.ui.sections.SectionCard
import org.json.JSONObject

/**
 * Keeps fixed references to the screen state, the welfare state, the colors and each section
 * callback, and passes them down unchanged.
 */
class HomeTabItem(
    private val resources: AppResources,
    private val state: DiscoverState,
    private val welfare: WelfareState,
    private val onMenuSelected: (String) -> Unit,
    private val onNoticeSelected: (DiscoveryBanner) -> Unit,
    private val onProductSelected: (String) -> Unit,
    private val onTasksClick: () -> Unit,
    private val onReadingClick: () -> Unit,
    private val onShopClick: () -> Unit,
    private val onBannerSelected: (DiscoveryBanner) -> Unit,
    private val onSignInClick: () -> Unit,
    private val onWelfareClick: () -> Unit,
    private val onCarouselSelected: (DiscoveryBanner) -> Unit,
    private val onProductsClick: () -> Unit,
    private val onWelfareLinkClick: () -> Unit,
    private val onSlotAction: (String, String) -> Unit,
    private val onSignInLinkClick: () -> Unit,
    private val onTaskListClick: () -> Unit,
    private val onReadingListClick: () -> Unit,
    private val onNoticeAction: (DiscoveryBanner) -> Unit,
    private val onRefresh: () -> Unit,
    private val onMoreClick: () -> Unit,
    private val onMenuOpen: () -> Unit,
    private val onBannerOpen: () -> Unit,
    private val appColors: AppColors,
) {
    @Composable
    fun RenderItem(itemScope: LazyItemScope) {
        // The node data is reparsed from its string form into a fresh JSONObject, so adding the
        // key field leaves the node's own data untouched.
        HomeSection(resources.page("home")) { node ->
            val grid = GridMenu(JSONObject(node.data().json().toString()).put("key", node.key()))
            // A section is shown only when its feature is enabled and it has something to display
            val show = when (grid.type()) {
                "menus" -> grid.stringList("items").any { code ->
                    isTileEnabledCheck(code, state)
                }
                "sign_in" -> BenefitType.SignIn in state.enabledBenefits()
                "tasks" -> BenefitType.Task in state.enabledBenefits() && (state.tasksLoading() || state.tasks().isNotEmpty() || state.tasksError() != null)
                "reading" -> BenefitType.Reading in state.enabledBenefits() && (state.readingLoading() || state.readings().isNotEmpty() || state.readingError() != null)
                "products" -> BenefitType.Shop in state.enabledBenefits() && (state.productsLoading() || state.products().isNotEmpty() || state.productsError() != null)
                "carousel" -> if (state.bannersLoading()) true else {
                    // Once loading is over, a carousel that has banners but none visible to the
                    // enabled benefits, and no error, stays hidden; one visible banner or any
                    // error shows it.
                    state.banners().any { it.isVisibleTo(state.enabledBenefits()) } || state.bannersError() != null
                }
                "notice" -> state.noticesLoading() || state.notices().isNotEmpty() || state.noticesError() != null
                "welfare" -> welfare.isLoading() || welfare.error() != null || (welfare.summary()?.hasPendingActions() == true) || BenefitType.Gift in state.enabledBenefits()
                else -> false
            }
            // These three types skip the show check below and always reach SectionRenderer, even
            // when their benefit is disabled.
            val isOperational = grid.type() in arrayOf("tasks", "reading", "products")
            if (isOperational) {
                // The type picks one click callback, and products fall to the else branch; the
                // state is passed only under inspection mode, such as a preview, and null
                // otherwise.
                SectionRenderer(
                    node,
                    state.currentPage(),
                    onMenuSelected,
                    onNoticeSelected,
                    onProductSelected,
                    when (grid.type()) {
                        "tasks" -> onTasksClick
                        "reading" -> onReadingClick
                        else -> onShopClick
                    },
                    if (LocalInspectionMode.current) state else null,
                )
            } else if (show) {
                // The node id is given to the card and reused as the style code of the scope
                // inside it.
                SectionCard(node.id()) {
                    ComponentStyleScope(styleCode = node.id()) {
                        DiscoverSectionContent(
                            grid,
                            onTasksClick,
                            onReadingClick,
                            onShopClick,
                            state,
                            onBannerSelected,
                            onSignInClick,
                            onWelfareClick,
                            onCarouselSelected,
                            onProductsClick,
                            welfare,
                            onWelfareLinkClick,
                            onSlotAction,
                            onSignInLinkClick,
                            onTaskListClick,
                            onReadingListClick,
                            onNoticeAction,
                            onRefresh,
                            onMoreClick,
                            onMenuOpen,
                            onBannerOpen,
                            appColors,
                        )
                    }
                }
            }
        }
    }
}

/*
 * Adds one lazy-list item that walks the nodes configured for the "home" page and decides, node by
 * node, whether and how to draw it. Each node's settings become a ModuleConfig, and a visibility
 * flag is computed from the discover state and the filter. The "tasks", "reading" and "products"
 * keys always go to DiscoverCollectionSection. Every other key is drawn through
 * DiscoverSectionBlock only when its flag is true. All callbacks are passed through unchanged.
 */
package app.discover

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalInspectionMode
import app.model.BrandStyle
import app.model.BlockKind
import app.model.DiscoveryBanner
import app.model.ModuleConfig
import app.ui.components.ButtonTheme
import app.ui.layout.NodeList
import app.ui.layout.SectionHost
import app.ui.theme.AppColors
import org.json.JSONObject

/**
 * 渲染首页可见模块。
 */
fun LazyListScope.DiscoverHomeItem(
    state: DiscoverState,
    filter: DiscoverFilter,
    config: BrandStyle,
    onOpenTask: (String) -> Unit,
    onOpenArticle: (String) -> Unit,
    onOpenProduct: (String) -> Unit,
    onTasks: () -> Unit,
    onReading: () -> Unit,
    onProducts: () -> Unit,
    onWelfareMore: () -> Unit,
    onCarouselSelect: (DiscoveryBanner) -> Unit,
    onRetry: () -> Unit,
    onSignIn: () -> Unit,
    onItemId: ((String) -> Unit)?,
    onItemFallback: () -> Unit,
    onWelfareTap: () -> Unit,
    onWelfareRecord: (String, String) -> Unit,
    onWelfareMeal: () -> Unit,
    onWelfareWater: () -> Unit,
    onWelfareCoin: () -> Unit,
    onWelfareSelect: (String) -> Unit,
    onGiftClick: () -> Unit,
    onMenuTap: () -> Unit,
    onMenuOpen: () -> Unit,
    onMenuMore: () -> Unit,
    colors: AppColors
) {
    // The whole home page sits in a single lazy item, so NodeList composes every node inside it
    // and none of them get their own lazy slots.
    item {
        // The node's settings content is serialized to a string, reparsed into a JSONObject and
        // given the node's key under "key" before ModuleConfig is built from it.
        NodeList(config.getNodesForPage("home")) { node ->
            val module = ModuleConfig(JSONObject(node.settings.json.toString()).put("key", node.simpleType))
            // Most keys need their block kind enabled and also a loading, data or error state, so
            // the section can show a spinner, content or a retry. For example, "tasks" with
            // BlockKind.Task enabled, not loading, an empty list and no error is hidden. Carousel
            // only counts banners visible to the current block kinds. Welfare with a null summary
            // and no load or error is hidden. Unknown keys are always hidden.
            val visible = when (module.key) {
                "menus" -> module.readStringList("items")
                    .any { isTileVisible(it, state) }

                "gift" -> state.blockKinds().contains(BlockKind.Gift)
                "welfare" -> filter.isWelfareLoading || filter.welfareError != null ||
                    filter.welfareSummary()?.hasActiveWelfare() == true
                "products" -> state.blockKinds().contains(BlockKind.Shop) &&
                    (state.isProductsLoading || state.products.isNotEmpty() || state.productsError != null)
                "sign_in" -> state.blockKinds().contains(BlockKind.SignIn)
                "reading" -> state.blockKinds().contains(BlockKind.Reading) &&
                    (state.isEntriesLoading || state.entries.isNotEmpty() || state.error != null)
                "tasks" -> state.blockKinds().contains(BlockKind.Task) &&
                    (state.isTasksLoading || state.tasks.isNotEmpty() || state.tasksError != null)
                "carousel" -> state.isBannersLoading || (state.banners.any { it.isVisibleTo(state.audience) } || state.bannersError != null)
                "notice" -> state.isNoticesLoading || state.notices.isNotEmpty() || state.noticesError != null
                else -> false
            }
            // 任务、阅读、商品模块总是交给集合区块渲染
            if (setOf("tasks", "reading", "products").contains(module.key)) {
                // This branch ignores the visibility flag. The click handler is picked by key, and
                // the wallet balance is passed only when the wallet is ready with no error,
                // otherwise null. The full state is passed only in inspection mode and is null at
                // runtime.
                DiscoverCollectionSection(
                    node,
                    state.selectedTab,
                    onOpenTask,
                    onOpenArticle,
                    onOpenProduct,
                    when (module.key) {
                        "tasks" -> onTasks
                        "reading" -> onReading
                        else -> onProducts
                    },
                    state.wallet.balance.takeIf { state.isWalletReady && state.walletError == null },
                    if (LocalInspectionMode.current) state else null,
                )
            } else if (visible) {
                // The section is wrapped in SectionHost and then ButtonTheme, both keyed by the
                // node's path.
                SectionHost.show(node.path) {
                    ButtonTheme.show(null, node.path) {
                        // The block receives the module and every callback and filter value, then
                        // draws itself through renderSection.
                        DiscoverSectionBlock(
                            module = module, state = filter, onWelfareMore = onWelfareMore,
                            onTasks = onTasks, onReading = onReading,
                            onProducts = onProducts, content = state,
                            onCarouselSelect = onCarouselSelect,
                            onNoticeMore = onRetry, onSignIn = onSignIn,
                            onItemId = onItemId,
                            onItemFallback = onItemFallback, onWelfareTap = onWelfareTap, onWelfareRecord = onWelfareRecord,
                            onWelfareMeal = onWelfareMeal, onWelfareWater = onWelfareWater,
                            onWelfareCoin = onWelfareCoin, onWelfareSelect = onWelfareSelect,
                            onGiftClick = onGiftClick,
                            onMenuTap = onMenuTap, onMenuOpen = onMenuOpen,
                            onMenuMore = onMenuMore, colors = colors
                        ).renderSection()
                    }
                }
            }
        }
    }
}

/*
 * Registers navigation destinations whose screens share one page shell: an ad banner config,
 * optional navigation bar padding, a themed header with back handling, a per-entry state map, and
 * either a node tree from the theme or the caller's own content. appComposable stores each
 * content lambda in the shared registry before adding the route. Node trees on other pages can
 * then render a registered destination inline by looking it up by route. A route must be
 * registered before a node tree can find its content.
 */
package app.nav

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NamedNavArgument
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import app.model.UiNode
import app.ui.components.BannerConfig
import app.ui.components.ButtonTheme
import app.ui.components.LocalAdConfig
import app.ui.components.LocalOnDismiss
import app.ui.components.LocalRouteChanged
import app.ui.components.LocalStateMap
import app.ui.components.MutableStateMapHolder
import app.ui.components.TabBannerAd
import app.model.BrandStyle
import app.ui.LocalAppTheme
import app.ui.LocalBrandStyle
import app.ui.nodes.AdEventLogger

fun NavGraphBuilder.appComposable(
    registry: NavGraphArgs,
    route: String,
    arguments: List<NamedNavArgument> = emptyList(),
    content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit,
) {
    // Stored before composable() so renderChild on any page can reuse this content; registering
    // the same route again overwrites the earlier lambda.
    registry.composables[route] = content
    composable(route, arguments) { backStackEntry ->
        val base = LocalBrandStyle.current ?: BrandStyle.DEFAULT
        val dismiss = LocalOnDismiss.current
        val pageId = base.pageKeyForRoute(route)
        val container = LocalAppTheme.current
        val adConfigState = container.rewardProcessor.config.collectAsStateWithLifecycle()
        val timestampState = container.storage.sessionStartFlow().collectAsStateWithLifecycle()
        // Only a page entry whose name equals the route and whose key is not blank yields a slot;
        // otherwise the BannerConfig() defaults apply.
        val pageAd = adConfigState.value.pages.find { it.route == route && it.code.isNotBlank() }
        val adConfig = if (pageAd != null) {
            // context joins the back stack entry id and the stored timestamp, e.g. id "abc" and
            // timestamp 42 give "abc:42", so a new timestamp changes the context for the same
            // entry.
            BannerConfig(adslot = pageAd.code, context = backStackEntry.id + ":" + timestampState.value)
        } else {
            BannerConfig()
        }
        // When the slot is one of the theme's tabs, both the navigation bar padding and the bottom
        // TabBannerAd are left out.
        val hideNav = base.getTabs().contains(adConfig.adslot)
        CompositionLocalProvider(LocalAdConfig provides adConfig) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .then(if (hideNav) Modifier else Modifier.navigationBarsPadding()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // weight(1f) gives this box the remaining height, which keeps TabBannerAd at the
                // bottom of the column.
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.TopStart,
                ) {
                    ButtonTheme.screenHeader(pageId) {
                    val headerCfg = base.getPageHeader(pageId)
                    val backCfg = headerCfg?.optJSONObject("back")
                    // Back is handled when the header has a back object whose mode is "target" or
                    // whose target is anything other than "home".
                    val showBack = backCfg != null && (backCfg.optString("mode") == "target" || backCfg.optString("target", "home") != "home")
                    BackHandler(enabled = showBack) { dismiss() }
                        val headerMode = ButtonTheme.pageStyle("page")
                        val contentModifier = ButtonTheme.pageModifier(
                            Modifier.fillMaxSize(),
                            headerMode,
                            false,
                            false,
                        )
                    Box(
                        modifier = contentModifier,
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // Keyed on the entry id, so the holder survives recomposition while
                            // each back stack entry gets its own.
                            val stateMapOwner = remember(backStackEntry.id) { MutableStateMapHolder() }
                            CompositionLocalProvider(LocalStateMap provides stateMapOwner) {
                                // Renders a registered destination in place of a node of the page
                                // tree: a node "task.list" stands for the page "task", whose route's
                                // content it shows.
                                val renderChild: @Composable (UiNode) -> Unit = { node ->
                                val type = node.type.substringBefore('.')
                                val child = registry.composables[base.getRoute(type)]
                                if (child != null) {
                                    // LocalRouteChanged is true when the child's type differs from
                                    // the hosting page's id.
                                    CompositionLocalProvider(LocalRouteChanged provides (type != pageId)) {
                                            child(this@composable, backStackEntry)
                                        }
                                    }
                                }
                                CompositionLocalProvider(AdEventLogger.LocalNodeRenderer provides renderChild) {
                                    // Built-in pages and "_base" show the caller's content; every
                                    // other page renders the node tree that nodesForPage returns.
                                    val builtIn = pageId in setOf("home", "mine", "article", "task_detail", "splash", "wechat_login")
                                    if (pageId != "_base" && !builtIn) {
                                        AdEventLogger.NodeHost(
                                            nodes = base.getNodesForPage(pageId),
                                            modifier = Modifier.fillMaxSize(),
                                            rootInteractive = true,
                                            renderNode = { node -> renderChild(node) },
                                        )
                                    } else {
                                        content(backStackEntry)
                                    }
                                }
                            }
                        }
                    }
                }
                // Shown only when hideNav is false, matching the padding choice above.
                if (!hideNav) TabBannerAd()
            }
        }
    }
}

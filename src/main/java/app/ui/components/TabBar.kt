/*
 * The tab pages' shell: the page above, the bottom tab bar below. The tabs are the brand style's
 * tab list, less those whose feature the signed-in user does not have; the keys map to content
 * types through tabFromKey, and each tab's gating feature through featureOfTab.
 */
package app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.model.BlockKind
import app.model.BrandStyle
import app.ui.LocalBrandStyle
import app.ui.LocalTokens
import app.ui.theme.AppTheme

/** The content type of a brand-style tab key, or null for a key the app has no tab for. */
fun tabFromKey(key: String): ContentType? = when (key) {
    "home" -> ContentType.Home
    "task", "tasks" -> ContentType.Task
    "reading" -> ContentType.Reading
    "shop" -> ContentType.Shop
    "welfare" -> ContentType.Welfare
    "mine" -> ContentType.Mine
    else -> null
}

/** The feature a tab needs; home and mine are always there. */
fun featureOfTab(tab: ContentType): BlockKind? = when (tab) {
    ContentType.Task -> BlockKind.Task
    ContentType.Reading -> BlockKind.Reading
    ContentType.Shop -> BlockKind.Shop
    ContentType.Welfare -> BlockKind.SignIn
    ContentType.Home, ContentType.Mine -> null
}

/** The feature a page target needs: the one whose code is the page key or its first part. */
fun featureOf(target: String): BlockKind? =
    BlockKind.entries.firstOrNull { it.code == target }
        ?: BlockKind.entries.firstOrNull { it.code == target.substringBefore('_') }

@Composable
fun TabScaffold(
    selected: ContentType,
    onSelectedChange: (ContentType) -> Unit,
    content: @Composable () -> Unit,
) {
    val style = LocalBrandStyle.current ?: BrandStyle.DEFAULT
    val features = LocalTokens.current.featureSet
    val tabs = style.getTabs().mapNotNull { key ->
        tabFromKey(key)?.takeIf { tab -> featureOfTab(tab)?.let(features::isEnabled) != false }
            ?.let { TabItem(it, style.getTabLabel(key, defaultLabel(it))) }
    }
    Column(Modifier.fillMaxSize().background(AppTheme.colors.background)) {
        Box(Modifier.weight(1f).fillMaxWidth()) { content() }
        TabBannerAd()
        Row(
            Modifier
                .fillMaxWidth()
                .background(AppTheme.colors.surface)
                .navigationBarsPadding()
                .padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
        ) {
            for (item in tabs) {
                val active = item.tab == selected
                val color = if (active) AppTheme.colors.primary else AppTheme.colors.textMuted
                Column(
                    Modifier
                        .weight(1f)
                        .testTag("tab-bar.${item.tab.name.lowercase()}")
                        .appClickable { if (!active) onSelectedChange(item.tab) },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    ConfiguredIcon(tabIcon(item.tab), item.label, Modifier.size(24.dp), tint = color)
                    AppText(item.label, color = color, style = AppTheme.type.micro)
                }
            }
        }
    }
}

private fun tabIcon(tab: ContentType) = when (tab) {
    ContentType.Home -> AppIcons.Home
    ContentType.Task -> AppIcons.Task
    ContentType.Reading -> AppIcons.Reading
    ContentType.Shop -> AppIcons.Shop
    ContentType.Welfare -> AppIcons.Gift
    ContentType.Mine -> AppIcons.User
}

private fun defaultLabel(tab: ContentType) = when (tab) {
    ContentType.Home -> "首页"
    ContentType.Task -> "任务"
    ContentType.Reading -> "阅读"
    ContentType.Shop -> "商城"
    ContentType.Welfare -> "福利"
    ContentType.Mine -> "我的"
}

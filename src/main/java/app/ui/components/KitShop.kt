/*
 * Kit pieces the shop list names: the nav bar with a test tag and its menu handlers, an action icon
 * in the bar, the page's dimensions as one copyable value, the category bar, the retryable and
 * empty placeholders on EmptyState2, AppText2 called as a composable, the brand style the shop
 * reads as its theme (the bundled default outside MainActivity) with the shop page's readers, and
 * whether a directory error is shown.
 */
package app.ui.components

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.model.BrandStyle
import app.model.ListConfig
import app.model.ReadMode
import app.theme.AppDimens
import app.ui.LocalBrandStyle
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens

@Composable
fun AppNavBar(
    title: String,
    subtitle: String?,
    onBack: (() -> Unit)?,
    testTag: String,
    actionHandlers: Map<String, () -> Unit>,
    actions: @Composable RowScope.() -> Unit,
) {
    AppNavBar(title, Modifier.testTag(testTag), subtitle = subtitle, onBack = onBack, menus = actionHandlers, actions = actions)
}

@Composable
fun AppNavAction(icon: ImageVector, label: String, onClick: () -> Unit) {
    AppIconButton(icon = icon, contentDescription = label, onClick = onClick)
}

/** A page's horizontal padding, gap between cards and padding under the last item. */
data class PageDimens(val padX: Dp, val cardGap: Dp, val bottomPadding: Dp)

fun appDimens(): PageDimens = PageDimens(AppDimens.pagePadding, AppDimens.cardGap, SizeTokens.spaceS)

/** The page's content edge: the list inside pads itself, so nothing is added here. */
fun Modifier.edgePadding(): Modifier = this

/**
 * Tabs by position: position 0 (all) and the [visible] positions are drawn; a tap passes the
 * position to [onSelect].
 */
@Composable
fun categoryButtons(tabs: List<String>, selected: Int, onSelect: (Int) -> Unit, visible: List<Int>) {
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(SizeTokens.spaceXxs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        tabs.forEachIndexed { index, label ->
            if (index != 0 && index !in visible) return@forEachIndexed
            val active = index == selected
            AppText(
                label,
                Modifier
                    .defaultMinSize(minHeight = SizeTokens.minTouchTarget)
                    .semantics { this.selected = active }
                    .clickable(role = Role.Tab) { onSelect(index) }
                    .padding(horizontal = SizeTokens.spaceS, vertical = SizeTokens.spaceXxs),
                color = if (active) AppTheme.colors.primary else AppTheme.colors.onSurface,
                style = AppTheme.type.body.copy(fontWeight = if (active) FontWeight.Bold else FontWeight.Medium),
                maxLines = 1,
            )
        }
    }
}

@Composable
fun EmptyState2.show(onRetry: () -> Unit, message: String?) {
    ErrorState(message = message.orEmpty(), onRetry = onRetry)
}

@Composable
fun EmptyState2.showEmpty(title: String, docs: String) {
    EmptyState(title = title, message = docs)
}

@Composable
operator fun AppText2.invoke(text: String, color: Color, maxLines: Int, style: TextStyle) {
    AppText(text, color = color, style = style, maxLines = maxLines, overflow = TextOverflow.Ellipsis)
}

/** The brand style as the shop screens read it. */
object LocalShopStyle {
    val current: BrandStyle
        @Composable get() = LocalBrandStyle.current ?: BrandStyle.DEFAULT
}

/** Whether the shop shows the directory's load error; a screen above may hide it. */
val LocalShowDirectoryError: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { true }

fun BrandStyle.getBrand(mode: ReadMode): ListConfig = getPageMetaFor(mode)

val ListConfig.columns: Int get() = readInt("columns")

fun ListConfig.dimenOr(key: String, fallback: Float): Float = dimension(key, fallback)

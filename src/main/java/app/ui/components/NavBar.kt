/*
 * Draws a top app bar whose visibility, title, subtitle, back button and menus can come from a
 * JSON header config supplied by the brand style, plus an icon button, a tinted icon tile and a
 * labeled tile button. AppNavBar first decides whether to draw at all. It then resolves each shown
 * value from the config before the caller's arguments. Finally it provides an icon color and the
 * header component style to its content, so the AppIconButton instances inside take the header's
 * tint. IconTile picks its corner radius and icon size from the tile size, and TileButton stacks a
 * label under one.
 */
package app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.ui.LocalBrandStyle
import app.theme.AppDimens
import app.ui.theme.AppTheme
import org.json.JSONObject

/**
 * Static local that AppNavBar reads only for its border width; a default NavBarStyle applies when
 * no provider is present.
 */
val LocalNavBarStyle = staticCompositionLocalOf { NavBarStyle() }

/**
 * Defaults to null so AppIconButton falls back to the theme icon color outside any provider;
 * AppNavBar provides onSurface for its content.
 */
val LocalIconColor = staticCompositionLocalOf(NullColorSupplier)

@Composable
fun AppNavBar(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    onBack: (() -> Unit)? = null,
    leading: (@Composable () -> Unit)? = null,
    centerTitle: Boolean = false,
    section: String = "header",
    menus: Map<String, () -> Unit> = emptyMap(),
    trailingActions: @Composable RowScope.() -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {},
) {
    // In editor mode the bar emits nothing at all.
    if (LocalIsEditor.current) return

    // The brand style manages the header of pages whose header slot is this section.
    val resources = LocalBrandStyle.current
    // The config is read only when a brand style exists and reports this section as a header slot;
    // otherwise every caller argument applies unchanged.
    val config: JSONObject? = if (resources?.isHeaderSlot(section) == true) resources.getPageHeader() else null
    // A configured header can hide the whole bar.
    if (config != null && !config.getBoolean("visible")) return
    // Without an explicit handler the back button only shows when the config asks for it.
    val effectiveBack: (() -> Unit)? = onBack ?: run {
        val menuDismiss = LocalOnDismiss.current
        // Mode "target" uses the menu dismiss action as the back handler. optJSONObject gives
        // null when "back" is absent.
        if (config?.optJSONObject("back")?.optString("mode") == "target") menuDismiss else null
    }
    // A present, non-null "title" replaces the caller's title; a missing key or JSON null keeps
    // the caller's.
    val displayTitle = if (config != null && !config.isNull("title")) config.getString("title") else title
    // Order of precedence: show_subtitle false hides the subtitle outright, else a non-null config
    // subtitle wins, else the caller's. Example: show_subtitle true with subtitle null shows the
    // caller's subtitle.
    val renderedSubtitle = if (config != null && !config.getBoolean("show_subtitle")) {
        null
    } else if (config != null && !config.isNull("subtitle")) {
        config.getString("subtitle")
    } else {
        subtitle
    }
    // The divider is drawn only for a positive border width, in the theme line color.
    val showDivider = LocalNavBarStyle.current.borderWidth.floatValue > 0f
    val navDivider = AppTheme.colors.line

    Column(
        modifier = modifier
            .fillMaxWidth()
            .applyComponentStyle(componentStyle("header", section))
            .drawBehind {
                if (showDivider) {
                    // The line sits one pixel above the bottom edge, across the full width.
                    drawLine(navDivider, Offset(0f, size.height - 1f), Offset(size.width, size.height - 1f))
                }
            }
            .statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        CompositionLocalProvider(
            LocalIconColor provides AppTheme.colors.onSurface,
            LocalComponentStyle provides componentStyle("header", section),
        ) {
            // With a back button, both edges use navEdgeInset and item spacing drops to zero.
            // Without one, screen padding and itemGap apply.
            AppBarWidth(
                modifier = Modifier
                    .heightIn(min = AppDimens.navButtonDefault)
                    .padding(
                        start = if (effectiveBack != null) AppDimens.navEdgeInset else AppTheme.spacing.screenPadding,
                        end = if (effectiveBack != null) AppDimens.navEdgeInset else AppTheme.spacing.screenPadding,
                    ),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(if (effectiveBack != null) 0.dp else AppDimens.itemGap),
            ) {
                // The leading slot renders before the back button.
                leading?.invoke()
                if (effectiveBack != null) {
                    AppIconButton(icon = AppIcons.Back, contentDescription = "返回", onClick = effectiveBack)
                }
                // weight(1f) gives the title column all remaining width, so the action row keeps
                // its natural width at the end.
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = if (centerTitle) Alignment.CenterHorizontally else Alignment.Start,
                    verticalArrangement = Arrangement.Top,
                ) {
                    val titleComponent = componentStyle("header", section)
                    // The title is one ellipsized line, with color and text style taken from the
                    // header component style for this section.
                    AppText(displayTitle, componentStyle = titleComponent, color = componentStyle("header", section).color("text.color"), style = componentStyle("header", section).textStyle(AppTheme.typography.titleMedium), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // A blank subtitle is hidden just like a null one.
                    if (!renderedSubtitle.isNullOrBlank()) {
                        AppText(renderedSubtitle, color = AppTheme.colors.onSurfaceVariant, style = AppTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                }
                // When the title is centered, the action row is at least one touch target wide.
                Row(
                    modifier = if (centerTitle) Modifier.widthIn(min = AppDimens.touchTarget) else Modifier,
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(0.dp),
                ) {
                    // Menus from the config replace the caller's actions.
                    if (config != null && !config.isNull("menus")) {
                        // The caller's menus map is passed along with the configured menu array.
                        ConfiguredHeaderMenus(config.getJSONArray("menus"), menus)
                    } else {
                        actions()
                    }
                    // Trailing actions always render last, whether or not config menus replaced
                    // the actions.
                    trailingActions()
                }
            }
        }
    }
}

/**
 * Fixed touch-target box whose shared interaction source feeds both the click handling and the
 * pressed and focused states used for styling.
 */
@Composable
fun AppIconButton(
    icon: ImageVector,
    contentDescription: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed = interactionSource.collectIsPressedAsState()
    val focused = interactionSource.collectIsFocusedAsState().value
    Box(
        modifier = modifier
            .size(AppDimens.touchTarget)
            .clickable(enabled = enabled, role = Role.Button, interactionSource = interactionSource, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // State names become extra classes for ConfiguredIcon. Example: an enabled button while
        // pressed gives {"pressed"} and alpha 0.58.
        val states = buildSet<String> { if (pressed.value) add("pressed"); if (focused) add("focused"); if (!enabled) add("disabled") }
        // Icon size comes from the "icon" component style's text.icon_size, defaulting to 22. The
        // disabled alpha of 0.38 takes precedence over the pressed alpha.
        ConfiguredIcon(icon, contentDescription, Modifier.size(componentStyle("icon").dp("text.icon_size", 22f).dp).alpha(alpha = if (!enabled) 0.38f else if (pressed.value) 0.58f else 1f), tint = LocalIconColor.current ?: AppTheme.colors.icon, extraClasses = states)
    }
}

/**
 * Corner radius is 10dp below 36dp and 14dp otherwise. The icon is 16dp below 32dp, 18dp below
 * 44dp, and 22dp otherwise. Example: a 40dp tile gets 14dp corners and an 18dp icon.
 */
@Composable
fun IconTile(
    icon: ImageVector,
    modifier: Modifier = Modifier,
    iconTint: Color = AppTheme.colors.onPrimary,
    tint: Color = AppTheme.colors.primary,
    size: Dp = AppDimens.icon,
) {
    Box(
        modifier = modifier
            .size(size)
            .background(
                color = tint,
                shape = RoundedCornerShape(if (size < 36.dp) 10.dp else 14.dp),
            ),
        contentAlignment = Alignment.Center,
    ) {
        ConfiguredIcon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size((if (size < 32.dp) 16 else if (size < 44.dp) 18 else 22).dp),
            tint = iconTint,
        )
    }
}

/** A shortcut tile: the icon on its tinted square with the label under it; the whole tile presses. */
@Composable
fun TileButton(
    label: String,
    icon: ImageVector,
    iconTint: Color,
    tint: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The pressable modifier on the whole column makes the icon and the label one click target.
    Column(
        modifier.pressable(onClick),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The tile keeps its default size, AppDimens.icon.
        IconTile(icon, iconTint = iconTint, tint = tint)
        AppText(label, color = AppTheme.colors.textPrimary, style = AppTheme.type.caption, maxLines = 1)
    }
}

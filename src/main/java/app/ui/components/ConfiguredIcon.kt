/*
 * Draws a Material icon whose size and tint come from the "icon" style. A local style override
 * wins for icon_size and icon_color, each checked on its own. iconValues resolves these values and
 * ConfiguredIcon passes them to Icon. The unknown placeholder icon is drawn untinted.
 */
package app.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import app.ui.theme.AppTheme

@Composable
fun ConfiguredIcon(
    imageVector: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    /** 图标颜色（默认沿用 LocalContentColor）；样式配置了 icon_color 且该颜色不属于主题固定色时改用配置色 */
    tint: Color = LocalContentColor.current,
    extraClasses: Set<String> = emptySet(),
) {
    val (effectiveModifier, effectiveTint) = iconValues(modifier, tint, extraClasses)
    Icon(
        imageVector = imageVector,
        contentDescription = contentDescription,
        modifier = effectiveModifier,
        tint = if (imageVector === AppIcons.unknown) {
            androidx.compose.ui.graphics.Color.Unspecified
        } else {
            effectiveTint
        },
    )
}

/**
 * 按 "icon" 样式计算图标的修饰符与着色；局部覆盖样式中设置了 icon_size / icon_color 时优先使用。
 */
@Composable
fun iconValues(modifier: Modifier, tint: Color, extraClasses: Set<String>): Pair<Modifier, Color> {
    val style = resolveStyle("icon", extraClasses = extraClasses)
    val override = LocalStyleOverride.current
    // An override that sets only icon_color still takes its size from the base style, and the
    // reverse also holds.
    val sizeStyle = if (override != null && override.has("icon_size")) override else style
    val colorStyle = if (override == null || !override.has("icon_color")) style else override
    val colors = AppTheme.colors
    // A caller tint equal to one of these fixed theme colors is always kept, even when icon_color
    // is configured.
    val themeTints = setOf(colors.success, colors.warning, colors.danger, colors.info, colors.highlight)
    val styledModifier = Modifier.styled(style).then(
        if (sizeStyle.has("icon_size")) {
            // The configured size comes first in the chain, and the caller's modifier follows
            // after it. For example, icon_size 20 yields a 20.dp icon.
            Modifier.size(sizeStyle.getFloat("text.icon_size").dp).then(modifier)
        } else {
            modifier
        },
    )
    // For example, the default LocalContentColor tint is replaced by the configured color, while
    // colors.danger stays danger.
    val iconColor = if (colorStyle.has("icon_color") && tint !in themeTints) {
        colorStyle.getColor("text.icon_color")
    } else {
        tint
    }
    return styledModifier to iconColor
}

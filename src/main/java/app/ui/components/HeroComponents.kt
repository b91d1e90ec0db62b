/*
 * Builds two Compose surfaces: a full-width card column and a full-width notice bar. HeroCard
 * takes its corner shape and its styling from theme configuration and places caller content in a
 * top-start column. NoticeBar maps one AppColor choice to a matching background and foreground
 * pair, then lays out an icon, wrapped text and an optional action in a row.
 */
package app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.config.LocalResourceBundle
import app.theme.AppDimens
import app.theme.AppTheme

@Composable
fun HeroCard(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues? = null,
    variant: String = "hero",
    content: @Composable ColumnScope.() -> Unit,
) {
    // The radius is a theme dimension read as a plain number and turned into dp, so a configured
    // value of 16 gives 16.dp corners.
    val shape = RoundedCornerShape(LocalResourceBundle.current.themeComponents().dimen("hero_radius").dp)
    val style = componentStyle("hero", variant = variant)
    // The style's default layout is used only when no explicit padding is given
    val defaultPadding = contentPadding == null
    // Explicit padding is chained after the style modifier, so it is added on top of whatever the
    // style applies.
    Column(
        modifier = modifier.fillMaxWidth().applyComponentStyle(style, defaultLayout = defaultPadding).then(contentPadding?.let { Modifier.padding(it) } ?: Modifier),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content
    )
}

@Composable
fun NoticeBar(
    text: String,
    modifier: Modifier = Modifier,
    color: AppColor = AppColor.Brand,
    icon: (@Composable () -> Unit)? = null,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) {
    val colors = AppTheme.colors
    // Muted and Line share the same background here, and they share the muted foreground below.
    val bg = when (color) {
        AppColor.Brand -> colors.brandBackground
        AppColor.Gold -> colors.goldBackground
        AppColor.Warn -> colors.warnBackground
        AppColor.Danger -> colors.dangerBackground
        AppColor.Success -> colors.successBackground
        AppColor.Muted, AppColor.Line -> colors.mutedBackground
    }
    val fg = when (color) {
        AppColor.Brand -> colors.brand
        AppColor.Gold -> colors.gold
        AppColor.Warn -> colors.warn
        AppColor.Danger -> colors.danger
        AppColor.Success -> colors.success
        AppColor.Muted, AppColor.Line -> colors.muted
    }
    // The click modifier comes before the padding, so the whole padded bar responds to taps.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.appClickable(onClick = onClick) else Modifier)
            .background(bg, RoundedCornerShape(12.dp))
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(AppDimens.spacing),
        verticalAlignment = Alignment.Top
    ) {
        if (icon != null) {
            icon()
        } else {
            // Without a caller icon, a warning icon is shown in the foreground colour, shifted 2dp
            // down.
            AppIcon(AppIcons.warning, contentDescription = null, tint = fg, modifier = Modifier.size(18.dp).padding(top = 2.dp))
        }
        // Weight 1 gives the text all leftover width, and text longer than three lines ends in an
        // ellipsis.
        Text(text, modifier = Modifier.weight(1f), color = fg, maxLines = 3, overflow = TextOverflow.Ellipsis, style = AppTheme.typography.body)
        // The action button appears only when both the label and the callback are set.
        if (actionLabel != null && onAction != null) {
            ActionButton(actionLabel, onAction, variant = ButtonVariant.Text, size = ButtonSize.Xs)
        }
    }
}

/*
 * Two composables for the top of a screen: HeroCard lays its content in a full-width column styled
 * from the theme's "hero" component entry, and NoticeBar shows a tinted message row. HeroCard
 * passes the resolved style to componentStyle and adds explicit padding only when the caller gives
 * some. NoticeBar maps one color role to a matching background and foreground pair, which its text
 * and default icon share. The bar as a whole and its optional action button take separate click
 * handlers.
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens

// ── Hero & notice bar ────────────────────────────────────────────────────────

@Composable
fun HeroCard(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues? = null,
    tag: String = "hero",
    content: @Composable ColumnScope.() -> Unit,
) {
    val heroShape = RoundedCornerShape(Dp(styleDimension("hero_radius")))
    // tag picks the style's slot. The boolean passed to applyComponentStyle is true only when
    // contentPadding is null. Any caller padding is chained after the style.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .applyComponentStyle(
                componentStyle(
                    kind = "hero",
                    kindOverride = tag,
                ),
                contentPadding == null,
            )
            .then(if (contentPadding != null) Modifier.padding(contentPadding) else Modifier),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

@Composable
fun NoticeBar(
    text: String,
    modifier: Modifier = Modifier,
    tone: AppColorRole = AppColorRole.Brand,
    icon: (@Composable () -> Unit)? = null,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    // Makes the whole bar clickable when set.
    onClick: (() -> Unit)? = null,
) {
    val colors = AppTheme.colors
    // Muted and Line share the muted pair. Because this when is used as a value and has no else
    // branch, a new role in AppColorRole will not compile until both mappings handle it.
    val bg = when (tone) {
        AppColorRole.Brand -> colors.brandBackground
        AppColorRole.Gold -> colors.goldBackground
        AppColorRole.Warn -> colors.warnBackground
        AppColorRole.Danger -> colors.dangerBackground
        AppColorRole.Success -> colors.successBackground
        AppColorRole.Muted, AppColorRole.Line -> colors.mutedBackground
    }
    // The foreground comes from the same role as bg, so the text and default icon tint stay
    // matched to the background.
    val fg = when (tone) {
        AppColorRole.Brand -> colors.brandForeground
        AppColorRole.Gold -> colors.goldForeground
        AppColorRole.Warn -> colors.warnForeground
        AppColorRole.Danger -> colors.dangerForeground
        AppColorRole.Success -> colors.successForeground
        AppColorRole.Muted, AppColorRole.Line -> colors.mutedForeground
    }
    val shape = RoundedCornerShape(12.dp)
    // pressable comes before background and padding in the chain, so it wraps the whole padded
    // bar.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.pressable(onClick = onClick) else Modifier)
            .background(bg, shape)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(SizeTokens.s),
    ) {
        // A caller icon replaces the default completely and gets no size or tint from here. The
        // default is 18dp, moved down 2dp because the row aligns children to the top.
        if (icon != null) {
            icon()
        } else {
            ConfiguredIcon(
                imageVector = AppIcons.notice,
                modifier = Modifier
                    .size(18.dp)
                    .padding(top = 2.dp),
                tint = fg,
                contentDescription = null,
            )
        }
        // weight(1f) gives the text all leftover width, so the action button keeps its natural
        // size at the end. Long messages stop at three lines with an ellipsis.
        AppText(
            text = text,
            modifier = Modifier.weight(1f),
            color = fg,
            style = AppTheme.typography.body,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
        // The action appears only when both the label and the handler are set. Either one alone
        // renders nothing.
        if (actionLabel != null && onAction != null) {
            AppButton(
                text = actionLabel,
                onClick = onAction,
                variant = ButtonVariant.Text,
                size = ButtonSize.Xs,
            )
        }
    }
}

/** A notice bar led by an icon: the title, with the description after it when there is one. */
@Composable
fun NoticeStrip(title: String, description: String?, icon: ImageVector, onClick: () -> Unit) {
    NoticeBar(
        text = if (description == null) title else "$title · $description",
        icon = { ConfiguredIcon(icon, null, Modifier.size(18.dp), tint = AppTheme.colors.primary) },
        onClick = onClick,
    )
}

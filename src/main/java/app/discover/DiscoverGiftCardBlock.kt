/*
 * Draws the inner layout of the welfare gift shortcut card as one row: a gift badge, a two-line
 * text column and a trailing chevron. It relies on the caller for the card shell and its click
 * handling, because the row itself sets no click action. All colours come from the injected
 * colors palette, and text styles come from AppTheme.type.
 */
package app.discover

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.ui.components.AppIcons
import app.ui.components.AppText2
import app.ui.components.IconTile
import app.ui.theme.AppColors
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens

/** Welfare gift shortcut card content. */
class DiscoverGiftCardBlock(private val colors: AppColors) {
    @Composable
    fun renderCard(scope: ColumnScope) {
        // Centering vertically keeps the badge and chevron aligned with the middle of the two
        // stacked text lines, whatever the line heights are.
        Row(
            horizontalArrangement = Arrangement.spacedBy(SizeTokens.spaceS),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconTile(AppIcons.sfGiftBadge)
            // Weight 1f gives this column all the width left over after the badge and chevron, so
            // the chevron stays against the trailing edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                AppText2.text(
                    text = "每日打卡 · 白拿好物",
                    style = AppTheme.type.title,
                    color = colors.textPrimary,
                )
                AppText2.text(
                    text = "每天看广告打卡，连续达标送礼品券",
                    style = AppTheme.type.caption,
                    color = colors.textSecondary,
                )
            }
            // A null contentDescription makes the chevron decorative, so accessibility services
            // skip it.
            Icon(
                AppIcons.chevronRight,
                contentDescription = null,
                tint = colors.iconTint,
            )
        }
    }
}

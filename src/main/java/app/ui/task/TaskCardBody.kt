/*
 * Builds the body of a task card as one top-aligned row with three parts: a tinted 42dp icon tile,
 * a text column with the title and an optional info caption, and a reward column aligned to the
 * end. The caller passes the surrounding BoxWithConstraintsScope so the card can read its maximum
 * width and cap the reward column. Colours come from the injected AppColors, and the text styles
 * come from AppTheme typography.
 */
package app.ui.task

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.config.AppInfo
import app.model.TaskItem
import app.theme.AppColors
import app.theme.AppDimens
import app.theme.AppTheme
import app.ui.components.AppIcon
import app.ui.components.AppIcons
import app.ui.components.AppText
import app.ui.components.coinDetails
import app.ui.components.formatRewardRange
import app.ui.locals.LocalResourceBundle

class TaskCardBody(
    private val colors: AppColors,
    private val item: TaskItem,
) {
    @Composable
    fun content(scope: BoxWithConstraintsScope) {
        // The reward column may take at most 40% of the card width
        val returnCardWidth = scope.maxWidth * 0.40f

        val cellTypography = AppTheme.typography


        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(AppDimens.itemSpacing)) {
            val currentBundle = LocalResourceBundle.current
            // The corner radius is read by name from the current resource bundle's style and used
            // as dp, so the icon tile follows the bundle's input fields.
            val inputRadius = currentBundle.style.dimension("input_radius").dp
            Box(
                modifier = Modifier.size(42.dp).background(color = colors.iconBackground, shape = RoundedCornerShape(inputRadius)),
                contentAlignment = Alignment.Center
            ) { AppIcon(vector = AppIcons.task, contentDescription = null, modifier = Modifier.size(21.dp), tint = colors.iconTint) }

            // With weight(1f), this column gets whatever width is left after the fixed 42dp tile,
            // the reward column and the item spacing, so long titles wrap or ellipsize here.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(AppDimens.textSpacing), horizontalAlignment = Alignment.Start) {
                AppText(text = item.title, color = colors.textPrimary, style = cellTypography.cardTitle, overflow = TextOverflow.Ellipsis, maxLines = 2)
                // A missing first type summary becomes an empty string, and blank parts are
                // filtered out before joining. For example, "Photo", "" and "Web" give "Photo ·
                // Web".
                val infoText = listOf(item.acceptanceStandard, item.platform, item.typeSummary.firstOrNull()?.f() ?: "").filter { content -> !content.isBlank() }.joinToString(" · ")
                // When all three parts are blank, the caption is left out entirely, so no empty
                // text slot takes spacing.
                if (!infoText.isBlank()) {
                    AppText(text = infoText, color = colors.textSecondary, style = cellTypography.caption, overflow = TextOverflow.Ellipsis, maxLines = 2)
                }
            }

            // widthIn sets only a maximum. On a 360dp card the reward column can grow to 144dp but
            // stays narrower for short amounts. coinDetails gets the same range text followed by
            // the currency unit.
            Column(
                modifier = Modifier.widthIn(max = returnCardWidth).coinDetails(coinsText = formatRewardRange(item.rewardAmount, item.rewardMaxAmount) + " " + AppInfo.currencyUnit),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.End,
            ) {
                AppText(text = "+${formatRewardRange(item.rewardAmount, item.rewardMaxAmount)}", color = colors.highlight, style = cellTypography.amount, textAlign = TextAlign.End)
                AppText(text = AppInfo.currencyUnit, color = colors.textSecondary, style = cellTypography.caption)
            }
        }
    }
}

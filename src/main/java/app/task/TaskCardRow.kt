/*
 * Draws one task card row: a tinted icon box on the left, a weighted middle column with the title
 * and a joined subtitle, and a right column with the reward text and the currency unit. renderCard
 * reads maxWidth from the enclosing BoxWithConstraints scope, so it must be called inside one. The
 * colors and item are fixed at construction and read on every recomposition.
 */
package app.task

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
import app.model.AppConfig
import app.model.CurrencyUnit
import app.model.TaskItem
import app.ui.components.AppIcons
import app.ui.components.AppText
import app.ui.components.ConfiguredIcon
import app.ui.components.formatRange
import app.ui.components.tagModifier
import app.ui.theme.AppColors
import app.ui.theme.AppTheme
import app.ui.theme.LocalAppTheme
import app.ui.theme.SizeTokens

private class TaskCardRow(
    private val colors: AppColors,
    private val item: TaskItem
) {
    @Composable
    fun renderCard(scope: BoxWithConstraintsScope) {
        val maxWidth = scope.maxWidth
        // The right column is capped at 40% of the available width, so 300.dp gives at most 120.dp
        // and long amounts cannot squeeze the weighted title column to nothing.
        val maxPriceWidth = maxWidth * 0.4f
        // The icon box's corner radius reads the input_radius dimension from LocalAppTheme cast to
        // AppConfig, so the current theme must be an AppConfig or the cast throws.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(SizeTokens.spaceS)
        ) {
            // ── 左侧图标 ──
            Box(
                modifier = Modifier.size(42.dp)
                    .background(
                        colors.tagBackground,
                        RoundedCornerShape((LocalAppTheme.current as AppConfig).tokens.dimen("input_radius").dp)
                    ),
                contentAlignment = Alignment.Center
            ) {
                ConfiguredIcon.drawIcon(
                    icon = AppIcons.taskIcon(),
                    contentDescription = null,
                    modifier = Modifier.size(21.dp),
                    tint = colors.iconTint
                )
            }
            // ── 中间：标题 + 标签行 ──
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceXxs),
                horizontalAlignment = Alignment.Start
            ) {
                // The title wraps to at most two lines and is cut with an ellipsis past that.
                AppText.show(
                    text = item.title,
                    color = colors.titleColor,
                    style = AppTheme.type.titleStyle,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                val firstTag = item.tags.firstOrNull()
                // Only the second value of the first tag is shown; with no tags it falls back to
                // an empty string, which the blank filter below then drops.
                val tagValue = firstTag?.second ?: ""
                // 品牌/品类/标签可能为空；有值时用「·」连接成一行展示。
                val parts = listOf(item.brand, item.category, tagValue).filter { !it.isBlank() }
                // Blank parts are removed before joining, so no separator dangles: brand "A", a
                // blank category and tag "B" give "A · B".
                val subtitle = parts.joinToString(" · ")
                // The subtitle is blank only when all three parts are blank, and then the second
                // line is left out entirely.
                if (!subtitle.isBlank()) {
                    AppText.show(
                        text = subtitle,
                        color = colors.mutedColor,
                        style = AppTheme.type.bodyStyle,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // ── 右侧：奖励 + 单位 ──
            Column(
                modifier = Modifier.widthIn(max = maxPriceWidth)
                    .tagModifier(formatRange(item.minAmount, item.maxAmount) + " " + CurrencyUnit.getU()),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.End
            ) {
                // The amount line is "+" followed by the minAmount–maxAmount range, right-aligned;
                // the tag on this column is built from the same range and the unit.
                AppText.show(
                    text = "+" + formatRange(item.minAmount, item.maxAmount),
                    color = colors.accentColor,
                    style = AppTheme.type.labelStyle,
                    textAlign = TextAlign.End
                )
                AppText.show(
                    text = CurrencyUnit.getU(),
                    color = colors.mutedColor,
                    style = AppTheme.type.bodyStyle
                )
            }
        }
    }
}

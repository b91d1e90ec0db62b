/*
 * Renders pieces of a channel screen: a helper that draws indented tree guide lines behind nested
 * rows, a labelled amount stat, and a list of three rate rows. Rates are stored as integers in
 * hundredths of a percent. parseRateInput turns typed text into that scale and formatRate turns it
 * back for display, so both must keep the same two-decimal scale. roleLabel maps role codes to
 * display labels.
 */
package app.ui.channel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.model.ChannelRates
import app.ui.components.AppText
import app.ui.components.formatPlain
import app.ui.components.formatWan
import app.ui.components.semanticsLabel
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens
import app.ui.components.tabularFigures
import app.config.CurrencyUnit
import app.ui.components.label
import java.math.BigDecimal

// One vertical guide per nesting level, plus a horizontal connector at mid-height after the last one.
internal fun DrawScope.drawTreeGuides(depth: Int, color: Color) {
    // A depth of zero or less draws nothing, so top-level rows get no guides.
    if (depth > 0) {
        for (level in 1..depth) {
            // Guides sit 14 dp apart, so depth 2 draws vertical lines at 14 dp and 28 dp.
            val x = (level * 14).dp.toPx()
            drawLine(
                color = color,
                start = Offset(x, 0f),
                end = Offset(x, size.height),
                strokeWidth = 1.dp.toPx()
            )
        }
        // The connector starts on the deepest guide and runs 12 dp to the right; at depth 2 it
        // spans 28 dp to 40 dp.
        val x = (depth * 14).dp.toPx()
        drawLine(
            color = color,
            start = Offset(x, size.height / 2),
            end = Offset(x + 12.dp.toPx(), size.height / 2),
            strokeWidth = 1.dp.toPx()
        )
    }
}

@Composable
internal fun ChannelMemberStat(
    label: String,
    amount: Long,
    modifier: Modifier,
    highlighted: Boolean = false
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(SizeTokens.space4)
    ) {
        AppText(
            text = label,
            style = AppTheme.type.caption,
            color = AppTheme.colors.textSecondary
        )
        // The visible text uses the compact formatWan form, while the semantics label uses
        // formatPlain plus the currency unit, so screen readers announce the full amount.
        AppText(
            text = formatWan(amount),
            style = AppTheme.type.title.tabularFigures().copy(fontWeight = FontWeight.Bold),
            color = if (highlighted) AppTheme.colors.brandPrimary else AppTheme.colors.textPrimary,
            modifier = Modifier
                .fillMaxWidth()
                .semanticsLabel("$label ${formatPlain(amount)} ${CurrencyUnit.label()}")
        )
    }
}

@Composable
internal fun ChannelPointValues(rates: ChannelRates) {
    Column(
        modifier = Modifier.padding(vertical = SizeTokens.spaceM),
        verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceS)
    ) {
        listOf(
            "广告收益" to rates.adRate,
            "任务收益" to rates.taskRate,
            "营销奖励" to rates.marketingRate
        ).forEach { (label, value) ->
            Row(modifier = Modifier) {
                AppText(
                    text = label,
                    modifier = Modifier.weight(1f),
                    style = AppTheme.type.body,
                    color = AppTheme.colors.textSecondary
                )
                // The value is in hundredths of a percent, so 1250 shows as "12.5%".
                AppText(
                    text = formatRate(value) + "%",
                    style = AppTheme.type.body,
                    color = AppTheme.colors.textPrimary
                )
            }
        }
    }
}

// Parses a percentage with up to two decimals into hundredths of a percent (0..10000).
fun parseRateInput(value: String): Int? {
    // Allows one to three integer digits and at most two decimals, so signs, exponents and empty
    // text return null before BigDecimal parses them.
    if (!Regex("\\d{1,3}(?:\\.\\d{1,2})?").matches(value)) {
        return null
    }
    return try {
        // Scaling by two places gives hundredths: "12.5" becomes 1250 and "100" becomes 10000.
        // "100.01" becomes 10001, which fails the range check and yields null.
        BigDecimal(value).movePointRight(2).intValueExact().takeIf { it in 0..10000 }
    } catch (e: ArithmeticException) {
        null
    }
}

internal fun formatRate(value: Int): String {
    // For 10000, stripTrailingZeros leaves 1E+2, and toPlainString prints it as "100" instead of
    // "100.00".
    return BigDecimal(value).movePointLeft(2).stripTrailingZeros().toPlainString()
}

internal fun roleLabel(role: String): String {
    // Any code other than the two listed, including an empty string, gets the fallback label.
    return when (role) {
        "AGENT" -> "代理"
        "LEADER" -> "团长"
        else -> "会员"
    }
}

/*
 * Builds the shop product summary card and turns product detail text into parts.
 * ShopProductSummary stacks a price row with an optional featured badge, the title, an optional
 * description and two meta labels, all drawn from one ShopProduct and the theme tokens.
 * addDetailPart appends to a list the caller owns, so repeated calls build up the parts in call
 * order and empty input leaves the list untouched.
 */
package app.ui.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.data.Pref
import app.model.ShopProduct
import app.ui.components.AppText
import app.ui.components.formatPlain
import app.ui.components.formatSpoken
import app.ui.components.formatWan
import app.ui.theme.SizeTokens
import app.ui.theme.AppTheme

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ShopProductSummary(product: ShopProduct) {
    val c = AppTheme.colors
    Column(Modifier.testTag("shop-product-summary"), verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceXs)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(SizeTokens.spaceS),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives the price group all the width the badge does not use, which pushes
            // the badge to the row's end.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.Bottom
            ) {
                // The stateDescription gives accessibility services a spoken price followed by the
                // coin unit, separate from the formatWan text shown on screen.
                AppText(
                    formatWan(product.coinPrice),
                    Modifier.semantics { stateDescription = "${formatSpoken(product.coinPrice)} ${Pref.coinUnit}" },
                    AppTheme.colors.priceText,
                    style = AppTheme.type.price
                )
                // Bottom alignment together with this 3dp padding raises the smaller unit text a
                // little above the bottom edge of the larger price.
                AppText(Pref.coinUnit, style = AppTheme.type.priceUnit, color = c.priceUnitText, modifier = Modifier.padding(bottom = 3.dp))
            }
            // Without the recommended flag no badge is drawn and the price group fills the row
            // alone.
            if (product.isRecommended)
                Box(
                    Modifier.background(c.accent, RoundedCornerShape(SizeTokens.hairlineGap)).padding(horizontal = 6.dp, vertical = 2.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    AppText("精选", color = c.surfaceRaised, style = AppTheme.type.caption)
                }
        }
        AppText(
            product.title,
            Modifier.testTag("shop-product-title"),
            c.onSurface,
            style = AppTheme.type.heading.copy(
                fontWeight = AppTheme.type.emphasis.fontWeight,
                lineHeight = AppTheme.type.body.lineHeight
            )
        )
        // A blank description, whether empty or only whitespace, draws nothing, so no spaced-out
        // empty text appears.
        if (product.description.isNotBlank())
            AppText(product.description, Modifier.testTag("shop-product-description"), c.priceUnitText, style = AppTheme.type.priceUnit, maxLines = 4, overflow = TextOverflow.Ellipsis)
        FlowRow(
            modifier = Modifier.testTag("shop-product-meta"),
            horizontalArrangement = Arrangement.spacedBy(SizeTokens.spaceXxxs),
            verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceXxxs)
        ) {
            // A virtual product gets a no-shipping-address label, while a physical one shows its
            // stock count through formatPlain.
            textLabel(if (product.isVirtual) "虚拟好物" else "实物好物")
            textLabel(if (product.isVirtual) "无需收货地址" else "库存 ${formatPlain(product.stock)}")
        }
    }
}

// Text matching the preformatted pattern is only trimmed; other text is trimmed line by line
// with empty lines dropped. Parts that hold nothing besides that pattern are skipped.
fun addDetailPart(parts: MutableList<DetailPart>, text: String) {
    val regex = preformattedRegex
    // Only one regex match anywhere in the text keeps the whole text as a single trimmed block,
    // with its inner line layout left as it is.
    val preformatted = regex.containsMatchIn(text)
    val content = if (preformatted) {
        text.trim().toString()
    } else {
        // Each line is trimmed on its own, so indentation is lost, and only lines that isNonEmpty
        // accepts are joined back with newlines.
        text.lineSequence()
            .map { it.trim() }
            .filter { isNonEmpty(it) }
            .joinToString("\n")
    }
    // Every pattern match is removed before the blank check. Content made only of matches and
    // whitespace therefore adds no part.
    if (regex.replace(content, "").isNotBlank()) {
        parts.add(DetailPart(content, preformatted))
    }
}

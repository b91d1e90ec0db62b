/*
 * Renders one exchange order as a tappable card. The card shows a header with the creation date
 * and a status chip, then a product row with the image, name, quantity, kind and price. Below that
 * it shows either shipping details or a remark, and a footer with the total and a details link.
 * The price column and the total line both check whether the order has a voucher, and if so they
 * show a voucher label in place of points. The product image is loaded from the cover address
 * (the row once handed that address to a text pill).
 */
package app.ui.shop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

import app.model.ShopOrder

import app.config.CurrencyUnit
import app.util.DateFormatter

import app.ui.components.AppCard
import app.ui.components.AppIcons
import app.ui.components.AppText
import app.ui.components.ConfiguredIcon
import app.ui.components.DividerHelper
import app.ui.components.StateChip
import app.ui.components.formatPlain
import app.ui.components.formatWan

import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens

/**
 * The whole card is the click target, and a tap anywhere calls the caller's onOpen.
 */
@Composable internal fun ShopOrderRow(item: ShopOrder, onOpen: () -> Unit) {
    AppCard(onClick = onOpen, testTag = "shop-screens.shop-order-row.card") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight of 1f lets the date take the leftover width, which pins the status chip
            // to the right edge.
            AppText(DateFormatter.formatDate(item.createdAt), modifier = Modifier.weight(1f), color = AppTheme.colors.textSecondary, style = AppTheme.type.body)
            StateChip(item.statusLabel, buttonId = "shop-screens.shop-order-row.tag")
        }
        Spacer(Modifier.height(SizeTokens.spaceSm))
        Row(horizontalArrangement = Arrangement.spacedBy(SizeTokens.spaceS), verticalAlignment = Alignment.CenterVertically) {
            AsyncImage(CurrencyUnit.resolveUrl(item.product.cover), null, Modifier.size(64.dp))
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                AppText(item.product.title, color = AppTheme.colors.textPrimary, style = AppTheme.type.title.copy(fontWeight = FontWeight.SemiBold), maxLines = 2, overflow = TextOverflow.Ellipsis)
                // For 3 units of a virtual product this reads "共 3 件 · 虚拟".
                AppText("共 ${item.quantity} 件 · ${if (item.product.isVirtual) "虚拟" else "实物"}", color = AppTheme.colors.textTertiary, style = AppTheme.type.body)
            }
            Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.End) {
                // A non-null voucher replaces the points figure with a fixed label. The semantics
                // still announce the unabbreviated points and unit, so a screen reader hears the
                // exact number even when formatWan shortens the visible text.
                AppText(item.voucherId?.let { "礼品券支付" } ?: formatWan(item.coinAmount), color = AppTheme.colors.accent, style = AppTheme.type.number.copy(fontWeight = FontWeight.Bold), modifier = Modifier.semantics { stateDescription = "${formatPlain(item.coinAmount)} ${CurrencyUnit.coinUnit}" })
                // The unit caption appears even when the price above is the voucher label.
                AppText("${CurrencyUnit.coinUnit}", color = AppTheme.colors.textTertiary, style = AppTheme.type.caption)
            }
        }
        Spacer(Modifier.height(SizeTokens.spaceSm))
        DividerHelper()
        Spacer(Modifier.height(SizeTokens.spaceXs))
        // An order with shipment info shows its carrier and tracking number and, only when shippedAt
        // is non-null, the shipping time; any other shows its status description.
        // Both branches end with the same spacer, so the footer sits at the same gap either way.
        if (item.hasShipmentInfo) {
            AppText(item.logisticsSummary, color = AppTheme.colors.textTertiary, style = AppTheme.type.body, maxLines = 2, overflow = TextOverflow.Ellipsis)
            item.shippedAt?.let { AppText("发货时间 ${DateFormatter.formatDateTime(it)}", color = AppTheme.colors.textSecondary, style = AppTheme.type.body) }
            Spacer(Modifier.height(SizeTokens.spaceXs))
        } else {
            AppText(item.statusDescription, color = AppTheme.colors.textTertiary, style = AppTheme.type.body)
            Spacer(Modifier.height(SizeTokens.spaceXs))
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Follows the same voucher-first rule as the price column, so the two always agree on
            // how payment is shown.
            AppText(item.voucherId?.let { "合计 商品兑换券 × 1" } ?: "合计 ${formatWan(item.coinAmount)} ${CurrencyUnit.coinUnit}", modifier = Modifier.weight(1f), color = AppTheme.colors.textTertiary, style = AppTheme.type.body)
            AppText("查看详情", color = AppTheme.colors.textLink, style = AppTheme.type.body.copy(fontWeight = FontWeight.SemiBold))
            // The content description is null because the link text beside it already names the
            // action.
            ConfiguredIcon(AppIcons.chevron, null, modifier = Modifier.size(SizeTokens.sectionTitleGap), tint = AppTheme.colors.textLink)
        }
    }
}

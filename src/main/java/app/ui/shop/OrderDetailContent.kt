/*
 * Renders an exchange order's details into the caller's column: a header row with product image,
 * name and amount, then a divider and labelled info rows. The address, delivery content and
 * service note rows appear only when present, so the row count varies per order.
 */
package app.ui.shop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.config.CurrencyUnit
import app.model.ExchangeOrder
import app.ui.components.AppText2
import app.ui.components.InfoItem
import app.ui.components.formatPlain
import app.ui.components.formatWan
import app.ui.theme.AppTheme
import app.util.DateFormatter

private class OrderDetailContent(private val order: ExchangeOrder) {
    @Composable
    fun ColumnScope.render() {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            ShopProductImage(order.product.imageUrl, 48.dp)
            // weight(1f) gives the text column the width left over after the 48dp image.
            Column(Modifier.weight(1f)) {
                AppText2(order.product.name, color = AppTheme.colors.textPrimary, style = AppTheme.type.titleStyle)
                AppText2("${order.amount.formatWan()} ${CurrencyUnit.coinName}", color = AppTheme.colors.textSecondary, style = AppTheme.type.bodyStyle)
            }
        }
        Spacer(Modifier.height(12.dp))
        HorizontalDivider(color = AppTheme.colors.divider)
        InfoItem("订单编号", order.orderNo)
        InfoItem("兑换数量", order.quantity.toString())
        // With a coupon code, this row shows the coupon value, or the code itself when couponValue
        // is null; without a code, it shows coin payment. For example, code A1 with a null value
        // gives the coupon label followed by A1.
        InfoItem("支付方式", order.couponCode?.let { "商品兑换券：${order.couponValue ?: it}" } ?: "${CurrencyUnit.coinName}支付")
        InfoItem("扣除${CurrencyUnit.coinName}", order.amount.formatPlain())
        InfoItem("兑换时间", DateFormatter.format(order.exchangeTime))
        order.address?.let { address -> InfoItem("收货地址", "${address.receiver} ${address.phone} ${address.fullAddress()}") }
        // isNotBlank also skips whitespace-only text, so such content adds no row.
        if (order.deliveryContent.isNotBlank()) InfoItem("交付内容", order.deliveryContent)
        if (order.serviceNote.isNotBlank()) InfoItem("服务说明", order.serviceNote)
    }
}

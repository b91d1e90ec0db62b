/*
 * Renders an order's summary inside a caller's Column: a header row with the product cover, title
 * and coin amount, then a divider, five fixed info rows and up to three optional ones. Every value
 * is read from the single ShopOrder given at construction, and nothing is stored or changed.
 * Because renderContent is an extension on ColumnScope, it can only be called from within a
 * Column's content lambda.
 */
package app.ui.shop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.util.DateFormatter
import app.config.CurrencyUnit
import coil.compose.AsyncImage
import app.model.ShopOrder
import app.ui.theme.AppTheme
import app.ui.components.AppText
import app.ui.components.InfoRow
import app.ui.components.formatPlain
import app.ui.components.formatWan

class OrderDetailsContent(private val order: ShopOrder) {
    @Composable
    fun ColumnScope.renderContent() {
        Row(
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.CenterVertically
    ) {
    // The cover path is passed through CurrencyUnit.resolveUrl before loading. The null content
    // description marks the 48dp image as decorative.
    AsyncImage(CurrencyUnit.resolveUrl(order.product.cover), null, Modifier.size(48.dp))
    // weight(1f) lets the text column take the row width left after the image and the 12dp
    // spacing.
    Column(
    modifier = Modifier.weight(1f),
    horizontalAlignment = Alignment.Start,
    verticalArrangement = Arrangement.Top
    ) {
    AppText(order.product.title, color = AppTheme.colors.textMuted, style = AppTheme.typography.sectionTitle)
    // The header shows the amount with formatWan, while the deduction row below shows the same
    // coinAmount with formatPlain.
    AppText(formatWan(order.coinAmount) + " " + CurrencyUnit.symbol(), color = AppTheme.colors.textSecondary, style = AppTheme.typography.body)
    }
    }
        Spacer(Modifier.height(12.dp))
        HorizontalDivider(color = AppTheme.colors.divider)
        InfoRow("订单编号", order.orderNo)
        InfoRow("兑换数量", order.quantity.toString())
        // A non-null voucherId means a voucher paid, so its name is shown, or the raw id when
        // voucherName is null; otherwise the row names payment in the currency.
        InfoRow("支付方式", if (order.voucherId != null) { "商品兑换券：" + (order.voucherName ?: order.voucherId) } else { CurrencyUnit.symbol() + "支付" })
        InfoRow("扣除" + CurrencyUnit.symbol(), formatPlain(order.coinAmount))
        InfoRow("兑换时间", DateFormatter.format(order.createdAt))
    // The address row appears only when an address exists, joining receiver, phone and full
    // address with spaces.
    if (order.address != null) {
        InfoRow("收货地址", order.address.receiver + " " + order.address.phone + " " + order.address.fullAddress())
    }
    // Blank values, meaning empty or whitespace only, hide the delivery and note rows rather than
    // showing empty rows.
    if (order.deliveryContent.isNotBlank()) {
        InfoRow("交付内容", order.deliveryContent)
    }
    if (order.adminNote.isNotBlank()) {
        InfoRow("服务说明", order.adminNote)
    }
    }
}

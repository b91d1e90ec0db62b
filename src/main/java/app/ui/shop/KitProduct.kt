/*
 * Pieces the product page and its checkout name: the screens' names for the product view model
 * and its state, the address list and the payment cards of the checkout, the info rows, the login
 * prompt's text, the page config the screen reads, the gallery, summary and detail text of the
 * product page, and the share sheet under the name the product page calls it.
 */
package app.ui.shop

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.config.CurrencyUnit
import app.model.ShopAddress
import app.model.ShopProduct
import app.ui.components.AppBlockButton
import app.ui.components.AppSkeleton
import app.ui.components.AppText
import app.ui.components.ButtonStyle
import app.ui.components.ConfirmDialog
import app.ui.components.SkeletonKind
import app.ui.components.formatPlain
import app.ui.theme.AppColors
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens
import coil.compose.AsyncImage

typealias CheckoutState = ShopProductState
typealias ProductViewModel = ExchangeViewModel

object BindPrompt {
    fun message() = "兑换需要先登录，登录后再确认兑换。"
}

/** The page config the product screen reads (shop_product: page_title, section_gap). */
object LocalUiConfig {
    val current: LocalUiConfig @Composable get() = this
    fun section(@Suppress("UNUSED_PARAMETER") name: String) = this
    fun string(key: String) = if (key == "page_title") "商品详情" else ""
    fun int(@Suppress("UNUSED_PARAMETER") key: String, fallback: Int) = fallback
}

enum class SkeletonType { Detail }

@Composable
fun Skeleton(@Suppress("UNUSED_PARAMETER") type: SkeletonType) = AppSkeleton(SkeletonKind.Record)

fun galleryAspectRatio() = 1f

@Composable
fun AppDialog(title: String, message: String, onConfirm: () -> Unit, onDismiss: () -> Unit, confirmText: String, dismissText: String) =
    ConfirmDialog(title, message, onConfirm, onDismiss, confirmText = confirmText, cancelText = dismissText)

/** The share sheet for the product: its link, WeChat, the system share sheet, copy. */
@Composable
fun ShareSheet(type: String, id: String, onDismiss: () -> Unit) = app.ui.components.ContentShareSheet(kind = type, id = id, onDismiss = onDismiss)

@Composable
fun ExchangeResultContent(colors: AppColors) {
    AppText("上次兑换的结果尚未确认。确认原兑换结果会以同一请求再次提交，不会重复扣除。", color = colors.textPrimary, style = AppTheme.type.body)
}

@Composable
fun ShopProductBottomBar(checkout: CheckoutState, onExchange: () -> Unit, onReload: () -> Unit) = ShopProductFooter(checkout, onExchange, onReload)

@Composable
fun ColumnScope.ProductExchangeContent(colors: AppColors, state: CheckoutState, onRetry: () -> Unit, product: ShopProduct) =
    with(ExchangeInfoContent(colors, state, onRetry, product)) { render() }

@Composable
fun ShopAddressContent(state: CheckoutState, onSelect: (Int) -> Unit) = ShopQuantityCard(state, onSelect)

@Composable
fun ProductGallery(images: List<String?>) {
    AsyncImage(images.firstOrNull(), null, Modifier.fillMaxWidth().aspectRatio(galleryAspectRatio()).testTag("shop-product-gallery"), contentScale = ContentScale.Crop)
}

@Composable
fun ShopLabel(label: String?, size: Dp) {
    AsyncImage(label, null, Modifier.size(size), contentScale = ContentScale.Crop)
}

@Composable
fun ProductHeaderContent(product: ShopProduct) {
    AppText(product.title, color = AppTheme.colors.textPrimary, style = AppTheme.type.titleStyle)
    AppText("${formatPlain(product.coinPrice)} ${CurrencyUnit.symbol()} · 库存 ${product.stock}", color = AppTheme.colors.textSecondary, style = AppTheme.type.body)
}

/** The detail text's paragraphs, tags stripped. */
fun splitParagraphs(text: String): List<String> =
    text.replace(Regex("(?i)<br\\s*/?>|</p>"), "\n").replace(Regex("<[^>]+>"), "").split(Regex("\n\\s*\n|\n")).map { it.trim() }.filter { it.isNotEmpty() }

@Composable
fun ProductDetailParagraphs(paragraphs: List<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceXs)) {
        paragraphs.forEach { AppText(it, color = AppTheme.colors.textPrimary, style = AppTheme.type.body) }
    }
}

fun formatPrice(value: Long) = formatPlain(value)

@Composable
fun InfoRow(label: String, value: String, emphasized: Boolean = false, verticalPadding: Dp = 0.dp) {
    Row(Modifier.fillMaxWidth().padding(vertical = verticalPadding), horizontalArrangement = Arrangement.SpaceBetween) {
        AppText(label, color = AppTheme.colors.textSecondary, style = AppTheme.type.body)
        AppText(value, color = AppTheme.colors.textPrimary, style = if (emphasized) AppTheme.type.titleSmall else AppTheme.type.body)
    }
}

@Composable
fun ShopNotice(label: String, value: String, @Suppress("UNUSED_PARAMETER") wide: Boolean = false) = InfoRow(label, value)

/** A payment choice of the checkout. */
@Composable
fun shopCard(title: String, subtitle: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    Column(
        Modifier.fillMaxWidth()
            .border(1.dp, if (selected) AppTheme.colors.primary else AppTheme.colors.divider, RoundedCornerShape(8.dp))
            .semantics { this.selected = selected }
            .clickable(enabled = enabled, onClick = onClick)
            .padding(SizeTokens.spaceS)
    ) {
        AppText(title, color = AppTheme.colors.textPrimary, style = AppTheme.type.titleSmall)
        AppText(subtitle, color = AppTheme.colors.textSecondary, style = AppTheme.type.caption)
    }
}

/** The checkout's addresses: a tap selects one; the button opens the address book. */
@Composable
fun renderItems(items: List<ShopAddress>, selectedIndex: Int, onItemClick: (Int) -> Unit, onSubmit: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceXs)) {
        AppText("收货地址", color = AppTheme.colors.textPrimary, style = AppTheme.type.titleSmall)
        items.forEachIndexed { index, address ->
            shopCard(
                "${address.receiver} ${address.phone}",
                listOf(address.province, address.city, address.district, address.detail).joinToString(" "),
                selected = index == selectedIndex, enabled = true, onClick = { onItemClick(index) }
            )
        }
        if (items.isEmpty()) AppText("请先添加收货地址", color = AppTheme.colors.textSecondary, style = AppTheme.type.body)
        AppBlockButton("管理收货地址", onSubmit, style = ButtonStyle.Ghost)
    }
}

/*
 * Pieces the product page and its checkout name: the screens' names for the product view model
 * and its state, the address list and the payment cards of the checkout, the info rows, the login
 * prompt's text, the page config the screen reads (the brand style's pages), the detail's parts,
 * image URLs and the gallery's image as the product page's pieces name them, and the share sheet
 * under the name the product page calls it.
 */
package app.ui.shop

import androidx.compose.foundation.border
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.text.font.FontWeight
import app.ui.components.AppIcons
import app.ui.components.ConfiguredIcon
import app.ui.components.appClickable as themedClickable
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.config.CurrencyUnit
import app.model.BrandStyle
import app.model.JsonReader
import app.model.ShopAddress
import app.model.ShopProduct
import app.ui.components.AppBlockButton
import app.ui.components.AppSkeleton
import app.ui.components.AppText
import app.ui.components.AppText2
import app.ui.components.LocalShopStyle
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

/** The page config the product screen reads: the brand style's page (shop_product: page_title, section_gap, ...). */
object LocalUiConfig {
    val current: BrandStyle @Composable get() = LocalShopStyle.current
}

fun BrandStyle.section(name: String): JsonReader = getPage(name)
fun JsonReader.string(key: String) = readString(key)
fun JsonReader.int(key: String, fallback: Int) = readIntOrDefault(key, fallback)
fun JsonReader.dimension(key: String) = dimen(key)

/** A part of a product's detail: text (HTML when [isHtml]) or an image. */
sealed interface DetailPart {
    data class Text(val text: String, val isHtml: Boolean) : DetailPart
    data class Image(val url: String) : DetailPart
}

fun DetailPart(text: String, isHtml: Boolean): DetailPart = DetailPart.Text(text, isHtml)

/** Image URLs resolved against the base URL; a thumbnail is the same image. */
object ImageUrls {
    fun resolve(url: String?, @Suppress("UNUSED_PARAMETER") thumbnail: Boolean = false) = CurrencyUnit.resolveUrl(url)
}

@Composable
fun ImageWithScale(url: String?, modifier: Modifier, scale: ContentScale, flag3: Boolean) =
    ShopCover(url.orEmpty(), modifier, contentScale = scale, thumbnailPlaceholder = flag3)

@Composable
operator fun AppText2.invoke(text: AnnotatedString, color: Color, style: TextStyle) = AppText(text, color = color, style = style)

enum class SkeletonType { Detail }

@Composable
fun Skeleton(@Suppress("UNUSED_PARAMETER") type: SkeletonType) = AppSkeleton(SkeletonKind.Record)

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
fun ShopLabel(label: String?, size: Dp) {
    AsyncImage(label, null, Modifier.size(size), contentScale = ContentScale.Crop)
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

/** A choice of the checkout: the payment, or an address. */
@Composable
internal fun CheckoutPaymentOption(
    title: String,
    subtitle: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val colors = AppTheme.colors
    val shape = RoundedCornerShape(SizeTokens.listItemGap)
    val border = if (selected) colors.primary else colors.outline
    val container = if (selected) colors.selectedContainer else colors.containerColor
    // Disabled takes priority over selected, so a selected but disabled option still shows the
    // disabled title color.
    val titleColor = when {
        !enabled -> colors.disabled
        selected -> colors.primary
        else -> colors.onSurfaceVariant
    }
    val subtitleColor = if (enabled) colors.onPrimary else colors.disabled
    // Selection is exposed both as the selected semantics property and as Role.RadioButton, so
    // accessibility services read the row as a radio choice.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(container)
            .border(1.dp, border, shape)
            .semantics { setSelectedSemantics(selected, this) }
            .themedClickable(enabled = enabled, role = Role.RadioButton, onClick = onClick)
            .padding(SizeTokens.spaceS),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(SizeTokens.spaceS),
    ) {
        // The weight makes the text column take the remaining width, which keeps the indicator at
        // the trailing edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceXxs),
        ) {
            Text(title, color = titleColor, style = AppTheme.type.body.copy(fontWeight = FontWeight.SemiBold))
            Text(subtitle, color = subtitleColor, style = AppTheme.type.caption)
        }
        Box(
            modifier = Modifier
                .size(20.dp)
                .border(1.dp, border, RoundedCornerShape(50)),
            contentAlignment = Alignment.Center,
        ) {
            if (selected) {
                // The content description is null because the selected state already comes through
                // the row's semantics.
                ConfiguredIcon(AppIcons.check(), contentDescription = null, modifier = Modifier.size(14.dp), tint = colors.primary)
            }
        }
    }
}

private fun setSelectedSemantics(selected: Boolean, receiver: SemanticsPropertyReceiver) {
    receiver.selected = selected
}

/** The checkout's addresses: a tap selects one; the button opens the address book. */
@Composable
fun renderItems(items: List<ShopAddress>, selectedIndex: Int, onItemClick: (Int) -> Unit, onSubmit: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceXs)) {
        AppText("收货地址", color = AppTheme.colors.textPrimary, style = AppTheme.type.titleSmall)
        items.forEachIndexed { index, address ->
            CheckoutPaymentOption(
                "${address.receiver} ${address.phone}",
                listOf(address.province, address.city, address.district, address.detail).joinToString(" "),
                selected = index == selectedIndex, enabled = true, onClick = { onItemClick(index) }
            )
        }
        if (items.isEmpty()) AppText("请先添加收货地址", color = AppTheme.colors.textSecondary, style = AppTheme.type.body)
        AppBlockButton("管理收货地址", onSubmit, style = ButtonStyle.Ghost)
    }
}

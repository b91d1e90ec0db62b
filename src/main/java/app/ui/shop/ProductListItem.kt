/*
 * One row of the shop's product grid: up to [columns] product cards of equal width, each with its
 * cover, title, coin price and a sold-out mark; a tap opens the product and the exchange action
 * goes to onProductAction. A short last row keeps its cards at the same width.
 */
package app.ui.shop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import app.config.CurrencyUnit
import app.model.ShopProduct
import app.ui.components.AppCard
import app.ui.components.AppText
import app.ui.components.PageDimens
import app.ui.components.clickable
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens
import coil.compose.AsyncImage

@Composable
fun ProductListItem(
    products: List<ShopProduct>,
    dimens: PageDimens,
    columns: Int,
    onOpenProduct: (ShopProduct) -> Unit,
    state: ShopViewState,
    onProductAction: (ShopProduct) -> Unit,
) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(dimens.cardGap)) {
        products.forEach { product ->
            AppCard(
                modifier = Modifier.weight(1f),
                onClick = { onOpenProduct(product) },
                testTag = "shop-product-${product.id}",
                verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceXxs),
            ) {
                AsyncImage(
                    model = CurrencyUnit.resolveUrl(product.cover),
                    contentDescription = product.title,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(SizeTokens.spaceXxs)),
                )
                AppText(product.title, maxLines = 2, overflow = TextOverflow.Ellipsis, style = AppTheme.type.body.copy(fontWeight = FontWeight.SemiBold))
                AppText("${product.coinPrice} ${CurrencyUnit.symbol()}", color = AppTheme.colors.primary, style = AppTheme.type.caption)
                if (product.soldOut || product.stock <= 0) {
                    AppText("已售罄", color = AppTheme.colors.disabled, style = AppTheme.type.caption)
                } else {
                    AppText(
                        "立即兑换",
                        Modifier.clickable { onProductAction(product) },
                        color = AppTheme.colors.primary,
                        style = AppTheme.type.caption,
                    )
                }
            }
        }
        // Fills the row's empty slots so the last cards keep the grid's width.
        repeat(columns - products.size) { Spacer(Modifier.weight(1f)) }
    }
}

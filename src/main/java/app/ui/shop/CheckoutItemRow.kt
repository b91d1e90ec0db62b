/*
 * Draws the product summary of a checkout card, then the shipping address section beneath it.
 * Because it runs in the caller's column, the row, the spacer and ShopAddressContent stack
 * vertically there. The selection callback and the checkout state pass through unchanged to
 * ShopAddressContent.
 */
package app.ui.shop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.config.CurrencyUnit
import app.model.ShopProduct
import app.ui.components.AppText
import app.ui.components.formatWan
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens

class CheckoutItemRow(
    private val state: CheckoutState,
    private val onSelect: (Int) -> Unit,
    private val product: ShopProduct
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override operator fun invoke(columnScope: ColumnScope) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(SizeTokens.instance.spaceS),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ShopLabel(
                label = product.cover,
                size = 52.dp
            )
            // weight(1f) lets the text column take all the row width left after the 52 dp cover
            // and the spaceS gap.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(SizeTokens.instance.spaceXxs), horizontalAlignment = Alignment.Start) {
                AppText(
                    text = product.title,
                    color = AppTheme.colors.textPrimary,
                    style = AppTheme.type.titleSmall
                )
                AppText(
                    text = "${formatWan(product.coinPrice)} ${CurrencyUnit.instance.name} / 件",
                    color = AppTheme.colors.textSecondary,
                    style = AppTheme.type.captionSmall
                )
            }
        }
        // Separates the product row from the address section by the same spaceS step used between
        // the cover and the text.
        Spacer(modifier = Modifier.height(SizeTokens.instance.spaceS))
        ShopAddressContent(
            state = state,
            onSelect = onSelect
        )
    }
}

/*
 * Renders two shop widgets: a small one-line label pill, and a shipping-address card that shows
 * one chosen address and opens a bottom-sheet picker. The card holds only the sheet's open flag.
 * The address list and selected index come from the caller, and a pick is reported through
 * onAddressChange, so the caller must pass a new selectedIndex for the card to change. The header
 * link always calls onOpenShop, whether or not addresses exist.
 */
package app.ui.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.model.Address
import app.ui.components.AppBottomSheet
import app.ui.components.AppText
import app.ui.components.appClickable
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens

/**
 * Shows s1 on a single line in a rounded, tinted pill. Padding is applied after the background, so
 * the tint also covers the padded area around the text.
 */
@Composable
fun ProductTag(
    s1: String
) {
    val colors = AppTheme.colors
    Box(
        modifier = Modifier
            .background(
                color = colors.tagBackground,
                shape = RoundedCornerShape(SizeTokens.instance.adCornerNews)
            )
            .padding(horizontal = 7.dp, vertical = 3.dp),
        contentAlignment = Alignment.TopStart
    ) {
        AppText(
            text = s1,
            color = colors.textSecondary,
            maxLines = 1,
            style = AppTheme.typography.caption,
        )
    }
}

@Composable
fun ShopAddressCard(
    addresses: List<Address>,
    selectedIndex: Int,
    onAddressChange: (Address) -> Unit,
    onOpenShop: () -> Unit
) {
    val colors = AppTheme.colors
    // The flag named remember is true while the picker sheet is open. Because it is saveable, an
    // open sheet stays open after the activity is recreated.
    var remember by rememberSaveable { mutableStateOf(false) }
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            AppText(
                text = "收货地址",
                modifier = Modifier.weight(1f),
                color = colors.textPrimary,
                style = AppTheme.typography.body
            )
            // Only the label changes with emptiness: "去添加" when the list is empty, "管理" otherwise,
            // and both trigger onOpenShop.
            AppText(
                text = if (addresses.isEmpty()) "去添加" else "管理",
                modifier = Modifier.appClickable(onClick = onOpenShop),
                color = colors.primary,
                style = AppTheme.typography.body
            )
        }
        Spacer(modifier = Modifier.height(SizeTokens.instance.spaceXs))
        if (addresses.isEmpty()) {
            AppText(
                text = "还没有收货地址，先添加一个再兑换",
                color = colors.textSecondary,
                style = AppTheme.typography.body
            )
        } else {
            // Falls back to the default address, then to the first one, when the index is out of range
            val address = addresses.getOrElse(selectedIndex) { addresses.firstOrNull { address -> address.isDefault() } ?: addresses.first() }
            // The card always draws its single entry as selected. Tapping it only opens the sheet.
            ShopAddressOption(
                address = address,
                isSelected = true,
                onClick = { remember = true }
            )
        }
    }
    // Dismissing the sheet just closes it and keeps the current choice.
    if (remember) {
        AppBottomSheet(
            title = "选择收货地址",
            onDismiss = { remember = false },
            scrollable = false,
            content = {
                LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(SizeTokens.instance.spaceXs)
                ) {
                    // A row is highlighted only when its position equals selectedIndex, so no row
                    // is highlighted when the card is showing a fallback address. Tapping a row
                    // closes the sheet, then reports that address.
                    itemsIndexed(addresses) { index, address ->
                        ShopAddressOption(
                            address = address,
                            isSelected = index == selectedIndex,
                            onClick = {
                                remember = false
                                onAddressChange(address)
                            }
                        )
                    }
                }
            },
        )
    }
}

/*
 * Renders a shipping-address card that shows one chosen address and opens a bottom-sheet picker
 * of selectable address rows (ShopAddressOption holds no state: the caller owns the selection and
 * reacts to onClick). The card holds only the sheet's open flag.
 * The address list and selected index come from the caller, and a pick is reported through
 * onAddressChange, so the caller must pass a new selectedIndex for the card to change. The header
 * link always calls onOpenShop, whether or not addresses exist.
 */
package app.ui.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.model.Address
import app.ui.components.AppBottomSheet
import app.ui.components.AppColorRole
import app.ui.components.AppIcons
import app.ui.components.AppTag
import app.ui.components.ConfiguredIcon
import app.ui.components.AppText
import app.ui.components.appClickable
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens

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
                selected = true,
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
                            selected = index == selectedIndex,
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

@Composable
fun ShopAddressOption(address: Address, selected: Boolean, onClick: () -> Unit) {
    val colors = AppTheme.colors
    // The selected flag drives the container color, the 1dp border color and the radio icon with
    // its tint together, so all three always agree.
    val background = if (selected) colors.brandContainer else colors.surface
    val border = if (selected) colors.brand else colors.border
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .appClickable(onClick = onClick)
            .clip(RoundedCornerShape(SizeTokens.listItemGap))
            .background(background)
            .border(1.dp, border, RoundedCornerShape(SizeTokens.listItemGap))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        ConfiguredIcon(
            if (selected) AppIcons.radioChecked else AppIcons.radioUnchecked,
            null,
            Modifier.size(18.dp),
            if (selected) colors.brand else colors.textSecondary,
        )
        Spacer(modifier = Modifier.width(SizeTokens.iconTextGap))
        // weight(1f) gives the text column all remaining width, which keeps the default tag at the
        // trailing edge; the address shows at most two lines and then ends in an ellipsis.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(SizeTokens.bodyGap),
        ) {
            // The name and phone are joined by two spaces on one line.
            AppText("${address.name}  ${address.phone}", color = colors.textPrimary, style = AppTheme.textStyles.body)
            AppText(
                address.fullAddress,
                color = colors.textSecondary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = AppTheme.textStyles.caption,
            )
        }
        // The tag and its leading spacer appear only for the default address, so other rows end
        // right after the text column.
        if (address.isDefault) {
            Spacer(modifier = Modifier.width(SizeTokens.iconTextGap))
            AppTag(
                text = "默认",
                role = AppColorRole.Brand,
                testTag = "shop-screens.shop-address-option.tag",
            )
        }
    }
}

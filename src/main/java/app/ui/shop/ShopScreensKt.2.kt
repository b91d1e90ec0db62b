/*
 * Lets the user add or edit a shipping address. Each form field lives in its own saveable state,
 * built from the optional existing address. Validity is derived from the current state values. The
 * form itself is drawn by ShopAddressFormContent, and the entered values go out through onSubmit.
 * A separate helper fills a 4:3 box with the shop image placeholder.
 */
package app.ui.shop

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import app.model.Address
import app.ui.components.AppBlockButton
import app.ui.components.AppCard
import app.ui.components.AppIconButton
import app.ui.components.AppIcons
import app.ui.components.AppNavBar
import app.ui.components.ScrollColumn
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens

@Composable
internal fun ShopAddressScreen(
    address: Address?,
    isSaving: Boolean,
    onDismiss: () -> Unit,
    onSubmit: (
        receiverName: String,
        receiverPhone: String,
        province: String,
        city: String,
        district: String,
        detail: String,
        isDefault: Boolean,
    ) -> Unit,
    onDelete: (() -> Unit)? = null,
    onRegionSelect: ((String) -> Unit)? = null,
) {
    // Each field holder is built once inside rememberSaveable, so edits survive recomposition and
    // configuration changes; the builders receive the nullable address, which is null when a new
    // address is being added.
    val receiverName = rememberSaveable {
        createTitleState(address)
    }
    val receiverPhone = rememberSaveable {
        createSubtitleState(address)
    }
    val province = rememberSaveable {
        createProvinceState(address)
    }
    val city = rememberSaveable {
        toMutableTextState(address)
    }
    val district = rememberSaveable {
        createTextState(address)
    }
    val detailAddress = rememberSaveable {
        createTextStateFrom(address)
    }
    val isDefault = rememberSaveable {
        toMutableState(address)
    }
    // Phone number must be 11 digits and start with "1"
    val phoneValid = getSubtitleText(receiverPhone).trim().length == 11 && getSubtitleText(receiverPhone).trim().startsWith("1")
    // Submitting needs every text field non-blank and a valid phone; e.g. " 13800000000 " trims to
    // 11 characters starting with "1" and passes, while "2380000000" fails on both length and
    // prefix.
    val canSubmit = readStateText(receiverName).isNotBlank() && phoneValid &&
        readProvince(province).isNotBlank() && getStateText(city).isNotBlank() &&
        getText(district).isNotBlank() && readInput(detailAddress).isNotBlank()

    // System back passes isSaving and onDismiss to runWhenNotEnabled, while the nav bar back arrow
    // passes the same pair to runWhenNotActive.
    BackHandler { runWhenNotEnabled(isSaving, onDismiss) }

    Column(
        modifier = Modifier.fillMaxSize().background(Color.Transparent),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A null address selects the "new address" title; otherwise the "edit address" title is
        // shown.
        AppNavBar(
            title = if (address == null) "新增地址" else "编辑地址",
            onBack = { runWhenNotActive(isSaving, onDismiss) },
            testTag = "shop-screens.shop-address-screen.header",
            actions = {
                if (onDelete != null) {
                    // The delete icon appears only when onDelete is supplied, and clicks are
                    // ignored while isSaving is true.
                    AppIconButton(
                        icon = AppIcons.shopAddressDelete(),
                        contentDescription = "删除地址",
                        onClick = { if (!isSaving) onDelete() },
                    )
                }
            },
        )
        // The horizontal padding is asymmetric: iconLg on the start edge, minTapTarget on the end
        // edge.
        ScrollColumn(
            modifier = Modifier.padding(
                start = AppTheme.dimens.iconLg,
                end = AppTheme.dimens.minTapTarget,
            ),
        ) {
            AppCard(testTag = "shop-screens.shop-address-screen.card") {
                // The form receives the state holders themselves, so edits made there are what
                // canSubmit and onSubmit read here.
                ShopAddressFormContent(
                    receiverName = receiverName,
                    isSaving = isSaving,
                    receiverPhone = receiverPhone,
                    phoneValid = phoneValid,
                    onRegionSelect = onRegionSelect,
                    province = province,
                    city = city,
                    district = district,
                    detailAddress = detailAddress,
                    isDefault = isDefault,
                )
            }
            Spacer(modifier = Modifier.height(SizeTokens.spaceS))
            // The button is enabled only when canSubmit is true and no save is running. On click,
            // onSubmit receives the current values in this order: name, phone, province, city,
            // district, detail, then the default flag.
            AppBlockButton(
                text = if (isSaving) "保存中…" else "保存地址",
                onClick = {
                    onSubmit(
                        readTextState2(receiverName), readFirstText(receiverPhone), readSecondText(province),
                        getTextState(city), getPromptText(district), getPromptTitle(detailAddress), isStateFlagSet(isDefault),
                    )
                },
                enabled = canSubmit && !isSaving,
                loading = isSaving,
            )
            Spacer(modifier = Modifier.height(SizeTokens.spaceS))
        }
    }
}

@Composable
internal fun ShopDetailImageFallback() {
    // The height follows the width at 3:4, e.g. 360dp wide gives 270dp high, with the placeholder
    // centred.
    Box(modifier = Modifier.fillMaxWidth().aspectRatio(4f / 3f), contentAlignment = Alignment.Center) {
        ShopImagePlaceholder()
    }
}

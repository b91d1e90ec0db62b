/*
 * Renders the shop's shipping-address management screen from a ShopAddressesUiState passed in by
 * the caller, and keeps only local UI state: which address is being edited, whether the editor is
 * open, and which address awaits delete confirmation. User actions leave through onSave, onDelete,
 * onRefresh and onRetry. Results come back as changes to message, savedVersion, deletedVersion and
 * isSaving, which the effects below watch to show toasts and close the editor. While the editor is
 * open it replaces the list. Otherwise the body picks between a skeleton, an error, an empty state
 * and the address list.
 */
package app.ui.shop

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.model.ShopAddress
import app.ui.components.AppBlockButton
import app.ui.components.AppCard
import app.ui.components.AppIconButton
import app.ui.components.ScrollColumn
import app.ui.theme.SizeTokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.lazy.LazyColumn
import app.ui.components.AddAddressButton
import app.ui.components.AddressEmptyState
import app.ui.components.AppConfirmDialog
import app.ui.components.ErrorState
import app.ui.components.AppIcons
import app.ui.components.AppNavBar
import app.ui.components.AppSkeleton
import app.ui.components.LocalAppMessage
import app.ui.components.RefreshBox
import app.ui.components.SkeletonKind
import app.ui.components.StatusContainer
import app.ui.components.contentWidth as contentMaxWidth
import app.ui.components.listItemKey as stableItemKey
import app.ui.theme.AppTheme

/**
 * onSave receives the edited address (null when creating) followed by receiver, phone, province,
 * city, district, detail and the default flag, in that order. onSelect is never used here; it is
 * only forwarded to the editor.
 */
@Composable
fun ShopAddressesScreen(
    state: ShopAddressesUiState,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onRetry: () -> Unit,
    onSave: (ShopAddress?, String, String, String, String, String, String, Boolean) -> Unit,
    onDelete: (ShopAddress) -> Unit,
    onConsumeMessage: () -> Unit,
    onSelect: ((ShopAddress) -> Unit)? = null,
) {
    val colors = AppTheme.colors
    val toaster = LocalAppMessage.current
    // Opening the editor with editingAddress set to null means creating a new address. remember
    // keeps these three values only while this composable stays in composition.
    var editingAddress by remember { mutableStateOf<ShopAddress?>(null) }
    var showEditor by remember { mutableStateOf(false) }
    var pendingDelete by remember { mutableStateOf<ShopAddress?>(null) }

    // The effect is keyed on message, so it runs again only when the text changes. Calling
    // onConsumeMessage afterwards lets the caller clear it, so an identical message can later
    // trigger a new toast.
    LaunchedEffect(state.message) {
        val message = state.message
        if (message != null) {
            toaster.show(message)
            onConsumeMessage()
        }
    }

    // 保存或删除成功后关闭编辑表单
    LaunchedEffect(state.savedVersion, state.deletedVersion) {
        // The effect runs whenever either counter changes. For example, savedVersion going from 0
        // to 1 after a save sets showEditor to false, and the list comes back.
        if (state.savedVersion > 0 || state.deletedVersion > 0) {
            showEditor = false
        }
    }

    // pendingDelete is copied into a local val because a delegated var cannot be smart-cast to
    // non-null inside the dialog lambdas.
    val toDelete = pendingDelete
    if (toDelete != null) {
        AppConfirmDialog(
            title = "删除地址",
            message = "删除「" + toDelete.receiver + "」这条收货地址？删除后不可恢复。",
            onConfirm = {
                onDelete(toDelete)
                pendingDelete = null
            },
            onDismiss = {
                if (!state.isSaving) {
                    // Dismissal is ignored while isSaving is true, so the dialog stays open until
                    // the pending operation reports back.
                    pendingDelete = null
                }
            },
            confirmText = "删除",
            destructive = true,
            loading = state.isSaving,
        )
    }

    // The confirm dialog above is composed before this branch, so it can appear together with the
    // editor.
    if (showEditor) {
        ShopAddressEditor(
            address = editingAddress,
            saving = state.isSaving,
            onDismiss = {
                if (!state.isSaving) {
                    showEditor = false
                }
            },
            onSave = { receiver, phone, province, city, district, detail, isDefault ->
                onSave(editingAddress, receiver, phone, province, city, district, detail, isDefault)
            },
            onDelete = if (editingAddress != null) {
                { pendingDelete = editingAddress }
            } else {
                // A new address has nothing to delete, so the editor gets no delete action. For an
                // existing one, the action sets pendingDelete, which opens the confirm dialog.
                null
            },
            onSelect = onSelect,
        )
        // Returning here stops the nav bar and list from being composed while the editor is shown.
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Transparent),
    ) {
        // Every add entry point clears editingAddress before opening the editor, so a new form
        // never starts with a previously tapped address.
        AppNavBar(
            title = "收货地址",
            onBack = onBack,
            testTag = "shop-screens.shop-addresses-screen.header",
            actions = {
                AppIconButton(
                    icon = AppIcons.Add,
                    contentDescription = "新增收货地址",
                    onClick = {
                        editingAddress = null
                        showEditor = true
                    },
                )
            },
        )
        RefreshBox(
            refreshing = state.isRefreshing,
            onRefresh = onRefresh,
        ) {
            // The skeleton appears only when nothing is cached. A reload with existing addresses
            // keeps showing the list.
            if (state.isLoading && state.addresses.isEmpty()) {
                AppSkeleton(
                    kind = SkeletonKind.Record,
                    modifier = Modifier
                        .contentMaxWidth()
                        .padding(
                            start = AppTheme.dimens.contentPaddingStart,
                            top = AppTheme.dimens.contentPaddingTop,
                            end = AppTheme.dimens.contentPaddingEnd,
                            bottom = AppTheme.dimens.contentPaddingTop,
                        ),
                )
            } else if (state.error != null && state.addresses.isEmpty()) {
                // An error replaces the content only when the list is empty. If addresses are
                // already loaded, they stay visible despite the error.
                StatusContainer {
                    ErrorState(
                        message = state.error.orEmpty(),
                        onRetry = onRetry,
                    )
                }
            } else {
                LazyColumn(
                    modifier = Modifier
                        .contentMaxWidth()
                        .fillMaxSize(),
                    contentPadding = PaddingValues(
                        start = AppTheme.dimens.contentPaddingStart,
                        top = AppTheme.dimens.contentPaddingTop,
                        end = AppTheme.dimens.contentPaddingEnd,
                        bottom = AppTheme.dimens.contentPaddingBottom,
                    ),
                    verticalArrangement = Arrangement.spacedBy(AppTheme.dimens.itemSpacing),
                ) {
                    // An empty result shows an empty state with its own add action instead of the
                    // trailing add button.
                    if (state.addresses.isEmpty()) {
                        item {
                            AddressEmptyState(
                                onAdd = {
                                    editingAddress = null
                                    showEditor = true
                                },
                            )
                        }
                    } else {
                        val list = state.addresses
                        // Each row is keyed by stableItemKey with the address id and its position.
                        // Tapping a row opens the editor prefilled with that address.
                        itemsIndexed(
                            list,
                            key = { index, address -> stableItemKey(address.id, index) },
                        ) { _, address ->
                            AddressListItem(
                                address = address,
                                onClick = {
                                    editingAddress = address
                                    showEditor = true
                                },
                            )
                        }
                        // The add button is a separate item after the last address and uses the
                        // fixed key "add-address".
                        item(key = "add-address") {
                            AddAddressButton(
                                onClick = {
                                    editingAddress = null
                                    showEditor = true
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun ShopAddressCard(
    address: ShopAddress,
    onEdit: () -> Unit,
) {
    val colors = AppTheme.colors
    app.ui.components.AppCard(
        testTag = "shop-screens.shop-address-card.card",
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            app.ui.components.IconTile(app.ui.components.AppIcons.LocationIcon(), size = 36.dp)
            // weight(1f) gives the text column all the width between badge and button, so long
            // text ellipsizes instead of pushing the edit button out.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The receiver also takes weight(1f) inside its row, so the default chip keeps
                    // its space; receiver and fullAddress stop at two lines, while phone has no
                    // limit.
                    app.ui.components.AppText(address.receiver, modifier = Modifier.weight(1f), color = colors.primaryText, style = AppTheme.type.title.copy(fontWeight = FontWeight.SemiBold), overflow = TextOverflow.Ellipsis, maxLines = 2)
                    if (address.isDefault) app.ui.components.StateChip("默认", app.ui.components.AppColorRole.Brand, buttonId = "shop-screens.shop-address-card.tag")
                }
                app.ui.components.AppText(address.phone, color = colors.secondaryText, style = AppTheme.type.body)
                app.ui.components.AppText(address.fullAddress(), color = colors.secondaryText, style = AppTheme.type.body, overflow = TextOverflow.Ellipsis, maxLines = 2)
            }
            // onEdit is run only from this button; the card itself has no click action.
            app.ui.components.AppIconButton(app.ui.components.AppIcons.EditIcon(), "编辑收货地址", onClick = onEdit)
        }
    }
}

@Composable
internal fun ShopAddressScreen(
    address: ShopAddress?,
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
        getText(district).orEmpty().isNotBlank() && readInput(detailAddress).orEmpty().isNotBlank()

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
                        getTextState(city), getPromptText(district).orEmpty(), getPromptTitle(detailAddress).orEmpty(), isStateFlagSet(isDefault),
                    )
                },
                enabled = canSubmit && !isSaving,
                loading = isSaving,
            )
            Spacer(modifier = Modifier.height(SizeTokens.spaceS))
        }
    }
}

/**
 * The `?:` falls back to an empty string whenever the chain yields null, so a missing address
 * gives a blank title.
 */
fun createTitleState(address: ShopAddress?): MutableState<String> =
    mutableStateOf(address?.receiver ?: "")

/**
 * Same fallback as the title, using `phone`.
 */
fun createSubtitleState(address: ShopAddress?): MutableState<String> =
    mutableStateOf(address?.phone ?: "")

fun getSubtitleText(state: MutableState<String>): String = state.value

fun readStateText(state: MutableState<String>): String = state.value

/**
 * Returns a new state holding the address's city, or an empty string when the address or its city
 * is null.
 */
fun toMutableTextState(address: ShopAddress?): MutableState<String> {
    return mutableStateOf(address?.city ?: "")
}

fun getText(state: MutableState<String?>):String? {
    return state.value
}

fun createTextStateFrom(address: ShopAddress?): MutableState<String?> {
    // A null address still yields a non-null empty string, not null.
    return mutableStateOf(address?.detail ?: "")
}

fun readInput(state: MutableState<String?>):String? {
    return state.value
}

internal fun getPromptText(state: MutableState<String?>): String? {
    return state.value
}

internal fun getPromptTitle(state: MutableState<String?>): String? {
    return state.value
}

fun isStateFlagSet(state: MutableState<Boolean>): Boolean = readBoolean2(state)

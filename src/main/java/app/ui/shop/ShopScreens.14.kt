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

import androidx.compose.foundation.background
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
import com.ad.app.model.Address
import com.ad.app.ui.components.AddAddressButton
import com.ad.app.ui.components.AddressEmptyState
import com.ad.app.ui.components.AddressListItem
import com.ad.app.ui.components.AppConfirmDialog
import com.ad.app.ui.components.AppErrorState
import com.ad.app.ui.components.AppIcons
import com.ad.app.ui.components.AppNavBar
import com.ad.app.ui.components.AppNavBarIconButton
import com.ad.app.ui.components.AppSkeleton
import com.ad.app.ui.components.LazyColumn
import com.ad.app.ui.components.LocalAppToaster
import app.ui.components.RefreshBox
import com.ad.app.ui.components.SkeletonKind
import com.ad.app.ui.components.StatusContainer
import com.ad.app.ui.components.contentMaxWidth
import com.ad.app.ui.components.stableItemKey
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
    onSave: (Address?, String, String, String, String, String, String, Boolean) -> Unit,
    onDelete: (Address) -> Unit,
    onConsumeMessage: () -> Unit,
    onSelect: ((Address) -> Unit)? = null,
) {
    val colors = AppTheme.colors
    val toaster = LocalAppToaster.current
    // Opening the editor with editingAddress set to null means creating a new address. remember
    // keeps these three values only while this composable stays in composition.
    var editingAddress by remember { mutableStateOf<Address?>(null) }
    var showEditor by remember { mutableStateOf(false) }
    var pendingDelete by remember { mutableStateOf<Address?>(null) }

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
                AppNavBarIconButton(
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
                    AppErrorState(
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

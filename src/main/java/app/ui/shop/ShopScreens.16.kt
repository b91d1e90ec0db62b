/*
 * Wires the shop's product page to its view model and the host screen. ShopProductRoute creates
 * one ProductViewModel per product id and hands each one-shot message and opened-order signal to
 * the app message host or onOpenOrder. It also ties ad visibility and reloading to lifecycle
 * resume and pause. User actions in ShopProductScreen go straight to view model methods, and the
 * internal helpers read or write single MutableState holders.
 */
package app.ui.shop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import app.ui.components.LocalAppMessage
import app.model.ShopAddress

@Composable
fun ShopProductRoute(
    productId: String,
    variant: String? = null,
    loggedIn: Boolean = false,
    onBack: () -> Unit,
    onOpenWechatLogin: () -> Unit,
    onOpenAddresses: () -> Unit,
    onOpenOrders: () -> Unit,
    onOpenOrder: (String) -> Unit
) {
    val services = LocalAppTheme.current
    // Keying by productId gives each product its own ViewModel in the same store owner, so opening
    // "A" then "B" yields two instances; the factory runs only when no instance exists for that
    // key.
    val vm: ProductViewModel = viewModel(key = productId, factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T =
            ProductViewModel(services, productId, variant) as T
    })
    val state = vm.state
    val message = LocalAppMessage.current
    // Keyed on the message, so each new non-null message is shown and then consumed; a later null
    // value falls through the check.
    LaunchedEffect(state.message) {
        val info = state.message
        if (info != null) {
            message.show(info)
            vm.consumeMessage()
        }
    }
    // Clearing before navigating keeps the same id from reopening the order if this effect runs
    // again.
    LaunchedEffect(state.openedOrderId) {
        val id = state.openedOrderId
        if (id != null) {
            vm.clearOpenedOrder()
            onOpenOrder(id)
        }
    }
    val visible = rememberSaveable { mutableStateOf(true) }
    val lifecycle = LocalLifecycleOwner.current
    // Keyed on the owner, so a new owner first removes the old observer; adding to an already
    // resumed lifecycle still delivers ON_RESUME, which reloads.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> { visible.value = true; vm.setAdVisible(true); vm.reload() }
                Lifecycle.Event.ON_PAUSE -> { visible.value = false; vm.setAdVisible(false) }
                else -> {}
            }
        }
        lifecycle.lifecycle.addObserver(observer)
        onDispose { lifecycle.lifecycle.removeObserver(observer) }
    }
    ShopProductScreen(
        state = state,
        onBack = onBack,
        onLoad = vm::load,
        onSelectAddress = vm::selectAddress,
        onChangeQuantity = vm::changeQuantity,
        onExchange = vm::exchange,
        onDismissBindPrompt = vm::dismissBindPrompt,
        onOpenWechatLogin = onOpenWechatLogin,
        onOpenAddresses = onOpenAddresses,
        onOpenOrders = onOpenOrders,
        onShowNative = vm::showNative,
        onDismissNative = vm::dismissNative,
        onReleaseNative = vm::releaseNative,
        onSelectVoucher = vm::selectVoucher,
        loggedIn = loggedIn,
        onFailNative = vm::failNative
    )
}

internal fun setVisible(state: MutableState<Boolean>, z1: Boolean) {
    state.value = z1
}


internal fun getSelectedAddress(state: MutableState<ShopAddress?>): ShopAddress? {
    return state.value
}

internal fun setSelectedAddress(state: MutableState<ShopAddress?>, address: ShopAddress?) {
    state.value = address
}

internal fun setPromptText(state: MutableState<String?>, s1: String?) {
    state.value = s1
}

internal fun isVisible(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun setPromptTitle(state: MutableState<String?>, s1: String?) {
    state.value = s1
}


/**
 * The holder is already null while onSelect runs.
 */
internal fun confirmAddressSelection(onSelect: (ShopAddress) -> Unit, address: ShopAddress, state: MutableState<ShopAddress?>) {
    state.value = null
    onSelect(address)
}

/**
 * Holders start visible, matching the route's initial value.
 */
internal fun createVisibilityState(): MutableState<Boolean> {
    return mutableStateOf(true)
}

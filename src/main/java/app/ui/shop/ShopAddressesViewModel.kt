/*
 * The shipping addresses page: its state (ShopAddressesUiState, read by ShopAddressesScreen), its
 * view model on the shop client (list, add, edit, delete; the server keeps one default), the
 * stateful ShopAddressesScreen(onBack) the graph's adapter calls, the editor under the name the
 * list screen calls (ShopAddressEditor, the ShopAddressScreen form) with its fields, and the
 * editor's one-line state helpers.
 */
package app.ui.shop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import app.model.ShopAddress
import app.net.ErrorMessages
import app.startup.AppServices
import app.startup.LoadResult
import app.ui.LocalAppTheme
import app.ui.components.AppSwitch
import app.ui.components.AppText
import app.ui.components.OnScreenVisible
import app.ui.components.TextInputField
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * isLoading and isRefreshing are never both true after a fetch starts. The message stays set until
 * consumeMessage clears it.
 */
data class ShopAddressesUiState(
    val addresses: List<ShopAddress> = emptyList(),
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val error: String? = null,
    val isSaving: Boolean = false,
    /** Counts finished saves and deletes; the screen closes the editor when either moves. */
    val savedVersion: Int = 0,
    val deletedVersion: Int = 0,
    val message: String? = null,
)

/**
 * save and delete share one isSaving guard, so at most one address write runs at a time; a second
 * call during a write is dropped, not queued.
 */
class ShopAddressesViewModel(private val services: AppServices) : ViewModel() {
    var state by mutableStateOf(ShopAddressesUiState())
        private set

    fun load() = fetch(refreshing = false)

    fun refresh() = fetch(refreshing = true)

    private fun fetch(refreshing: Boolean) {
        // A refresh sets isRefreshing = true and isLoading = false; a load does the reverse. Both
        // clear the previous error before the request starts.
        state = state.copy(isLoading = !refreshing, isRefreshing = refreshing, error = null)
        viewModelScope.launch {
            // state.copy is evaluated when the result arrives, so fields changed meanwhile, such
            // as a message or savedVersion, are kept. Earlier fetches are not cancelled, so the
            // last one to finish writes the list.
            state = when (val result = services.exchangeRepository.getAddresses()) {
                is LoadResult.Success -> state.copy(addresses = result.value, isLoading = false, isRefreshing = false)
                is LoadResult.Failure -> state.copy(error = ErrorMessages.format(result.error), isLoading = false, isRefreshing = false)
            }
        }
    }

    fun save(address: ShopAddress?, receiver: String, phone: String, province: String, city: String, district: String, detail: String, isDefault: Boolean) {
        if (state.isSaving) return
        // Receiver, phone and detail are trimmed; the region names are sent as they were picked.
        val body = JSONObject().put("receiver", receiver.trim()).put("phone", phone.trim()).put("province", province)
            .put("city", city).put("district", district).put("detail", detail.trim()).put("is_default", isDefault)
        state = state.copy(isSaving = true)
        viewModelScope.launch {
            // A null address means a new one; otherwise the update targets the existing address's
            // id.
            val result = if (address == null) services.exchangeRepository.addAddress(body) else services.exchangeRepository.updateAddress(address.id, body)
            when (result) {
                is LoadResult.Success -> {
                    // Bumping savedVersion signals the screen to close the editor, and the reload
                    // that follows brings back the server's list, including any default it
                    // changed.
                    state = state.copy(isSaving = false, savedVersion = state.savedVersion + 1, message = "地址已保存")
                    fetch(refreshing = false)
                }
                is LoadResult.Failure -> state = state.copy(isSaving = false, message = ErrorMessages.format(result.error))
            }
        }
    }

    fun delete(address: ShopAddress) {
        if (state.isSaving) return
        state = state.copy(isSaving = true)
        viewModelScope.launch {
            when (val result = services.exchangeRepository.deleteAddress(address.id)) {
                is LoadResult.Success -> {
                    // Like a save, a successful delete bumps its own counter and then reloads the
                    // list.
                    state = state.copy(isSaving = false, deletedVersion = state.deletedVersion + 1, message = "地址已删除")
                    fetch(refreshing = false)
                }
                is LoadResult.Failure -> state = state.copy(isSaving = false, message = ErrorMessages.format(result.error))
            }
        }
    }

    /**
     * The screen calls this after showing the message, so the same message is not shown again.
     */
    fun consumeMessage() {
        state = state.copy(message = null)
    }
}

@Composable
fun ShopAddressesScreen(onBack: () -> Unit) {
    val services: AppServices = LocalAppTheme.current
    // The factory captures services; viewModel calls it only when no instance exists yet for this
    // owner, so later recompositions reuse the same view model.
    val vm: ShopAddressesViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T = ShopAddressesViewModel(services) as T
    })
    // Both the visibility hook and retry go through load, so they show the full loading state;
    // only onRefresh uses the refresh indicator.
    OnScreenVisible { vm.load() }
    ShopAddressesScreen(
        state = vm.state,
        onBack = onBack,
        onRefresh = vm::refresh,
        onRetry = vm::load,
        onSave = vm::save,
        onDelete = vm::delete,
        onConsumeMessage = vm::consumeMessage,
    )
}

@Composable
internal fun ShopAddressEditor(
    address: ShopAddress?,
    saving: Boolean,
    onDismiss: () -> Unit,
    onSave: (String, String, String, String, String, String, Boolean) -> Unit,
    onDelete: (() -> Unit)?,
    onSelect: ((ShopAddress) -> Unit)?,
) {
    // The other callbacks go to ShopAddressScreen unchanged.
    ShopAddressScreen(address, saving, onDismiss, onSave, onDelete)
}

/**
 * The fields write straight into the MutableStates the caller owns, so the caller reads the edited
 * values from those same objects when saving.
 */
@Composable
internal fun ShopAddressFormContent(
    receiverName: MutableState<String>,
    isSaving: Boolean,
    receiverPhone: MutableState<String>,
    phoneValid: Boolean,
    onRegionSelect: ((String) -> Unit)?,
    province: MutableState<String>,
    city: MutableState<String>,
    district: MutableState<String?>,
    detailAddress: MutableState<String?>,
    isDefault: MutableState<Boolean>,
) {
    val services: AppServices = LocalAppTheme.current
    Column(verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceS)) {
        TextInputField(receiverName.value, onValueChange = { receiverName.value = it }, placeholder = "收货人姓名", label = "收货人", enabled = !isSaving, testTag = "shop-address-form.receiver")
        TextInputField(
            receiverPhone.value, onValueChange = { receiverPhone.value = it }, placeholder = "11 位手机号", label = "手机号", enabled = !isSaving,
            keyboardType = KeyboardType.Phone, testTag = "shop-address-form.phone",
        )
        // The hint shows only for a non-blank invalid phone, so an empty field shows no error.
        if (receiverPhone.value.isNotBlank() && !phoneValid) {
            AppText("请输入以 1 开头的 11 位手机号", color = AppTheme.colors.danger, style = AppTheme.type.caption)
        }
        ShopRegionField(
            value = listOf(province.value, city.value, district.value.orEmpty()),
            enabled = !isSaving,
            loader = services.exchangeRepository::fetchRegions,
        ) { names ->
            province.value = names.getOrElse(0) { "" }
            // getOrElse blanks any level the picker didn't return. A two-name pick such as
            // [province, city] leaves district as "" rather than keeping the old district.
            city.value = names.getOrElse(1) { "" }
            district.value = names.getOrElse(2) { "" }
            // onRegionSelect receives the names joined by spaces, e.g. three names become "a b c".
            onRegionSelect?.invoke(names.joinToString(" "))
        }
        TextInputField(detailAddress.value.orEmpty(), onValueChange = { detailAddress.value = it }, placeholder = "街道、门牌号", label = "详细地址", enabled = !isSaving, testTag = "shop-address-form.detail")
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            AppText("设为默认地址", color = AppTheme.colors.textPrimary)
            // Changes from the switch are ignored while a save is in flight.
            AppSwitch(isDefault.value) { if (!isSaving) isDefault.value = it }
        }
    }
}

/**
 * For a new address (null), each initial state is blank or false.
 */
fun createProvinceState(address: ShopAddress?): MutableState<String> = mutableStateOf(address?.province ?: "")

/**
 * This state holds the district and is nullable, matching the district parameter of
 * ShopAddressFormContent.
 */
fun createTextState(address: ShopAddress?): MutableState<String?> = mutableStateOf(address?.district ?: "")

fun toMutableState(address: ShopAddress?): MutableState<Boolean> = mutableStateOf(address?.isDefault ?: false)

fun readProvince(state: MutableState<String>): String = state.value

fun getStateText(state: MutableState<String>): String = state.value

fun readTextState2(state: MutableState<String>): String = state.value

fun readFirstText(state: MutableState<String>): String = state.value

fun readSecondText(state: MutableState<String>): String = state.value

fun getTextState(state: MutableState<String>): String = state.value

fun readBoolean2(state: MutableState<Boolean>): Boolean = state.value

/** Runs the action unless the flag (a save in flight) is set. */
fun runWhenNotEnabled(flag: Boolean, action: () -> Unit) {
    if (!flag) action()
}

fun runWhenNotActive(flag: Boolean, action: () -> Unit) {
    if (!flag) action()
}

@Composable
fun AddressListItem(address: ShopAddress, onClick: () -> Unit) {
    // The list item's tap is passed to ShopAddressCard as onEdit.
    ShopAddressCard(address, onEdit = onClick)
}

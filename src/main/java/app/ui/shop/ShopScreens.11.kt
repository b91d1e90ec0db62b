/*
 * Helpers wrap a Compose MutableState<String?> that holds either typed text or a pending action,
 * with several functions doing the same plain read or write of its value. The confirm helper
 * clears that state before dispatching, and the two composables pass every callback unchanged to
 * other screens. Beside them stand the Boolean-flag and title/subtitle helpers and the always-empty
 * lists with their getters.
 */
package app.ui.shop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import app.model.ShopAddress


fun setText(state: MutableState<String?>,text:String?) {
    state.value = text
}

fun createTextState(text: String?): MutableState<String?> {
    return mutableStateOf(text)
}

fun writeText(state: MutableState<String?>,text:String?) {
    state.value = text
}

// Clears the pending action, then runs the cancel or confirm callback.
fun onPendingConfirm(action: String?,onCancel: () -> Unit,onConfirm: () -> Unit,state: MutableState<String?>){
    // Clearing first means the pending action is already null when either callback runs, including
    // any recomposition it triggers.
    setText(state, null)
    // Only the exact string "cancel" reaches onCancel; null or any other value goes to onConfirm.
    if (action == "cancel") onCancel() else onConfirm()
}

fun readValue(state: MutableState<String?>):String? {
    return state.value
}


fun clearPendingAction(state: MutableState<String?>){
    setText(state, null)
}

fun storeText(state: MutableState<String?>, text: String?) {
    state.value = text
}


// Restarts the order detail screen on recomposition.
@Composable
fun OrderDetailScreenUpdate(
    container: AppContainer,
    onBack: () -> Unit,
    onSave: () -> Unit,
    onDelete: () -> Unit,
    onRetry: () -> Unit,
    onDismiss: () -> Unit
) = OrderDetailScreen(container,onBack,onSave,onDelete,onRetry,onDismiss)

// Restarts the shop screen on recomposition.
@Composable
fun renderForm(state:ShopViewState,onBack:()->Unit,onSubmit:()->Unit,onInputChange:(String)->Unit,onSelect:(OrderFormStep)->Unit,onRefresh:()->Unit,onChange:(ShopAddress)->Unit,onDismiss:()->Unit,onConfirm:()->Unit,onCancel:()->Unit,onRetry:()->Unit,onClear:()->Unit,onItemSelect:(Int)->Unit)
    = shopScreen(state,onBack,onSubmit,onInputChange,onSelect,onRefresh,onChange,onDismiss,onConfirm,onCancel,onRetry,onClear,onItemSelect)

/**
 * Writing value notifies Compose readers of this state to recompose.
 */
fun setInput(state: MutableState<String?>,text:String?){
    state.value = text
}

/**
 * These lists are always empty; `getGalleryItems`, `getPlaceholderItems` and `getEmptyItems`
 * return them as they are.
 */
val addressItems: List<String> = emptyList()

val categoryList: List<String> = emptyList()


val emptyItems: List<String> = emptyList()

/**
 * `resetShopFlag` and `enableShopFlag` both go through `setBooleanState` and differ only in the
 * value, while `enableFlagState` uses `writeBooleanFlag` instead.
 */
fun resetShopFlag(state: MutableState<Boolean>) {
    setBooleanState(state, false)
}

fun setTitleState(state: MutableState<String>, text: String) {
    state.value = text
}

fun enableShopFlag(state: MutableState<Boolean>) {
    setBooleanState(state, true)
}

fun getEmptyItems(): List<String> = emptyItems

fun setStateText2(state: MutableState<String>, text: String) {
    state.value = text
}

fun noOpAction2() {}

fun getGalleryItems(): List<String> = addressItems


fun enableFlagState(state: MutableState<Boolean>) {
    writeBooleanFlag(state, true)
}

fun getPlaceholderItems(): List<String> = categoryList



/**
 * Writes directly, as `setStateText2` and `setTitleState` do.
 */
fun setSubtitleState(state: MutableState<String>, text: String) {
    state.value = text
}

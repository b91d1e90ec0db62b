/*
 * Shop screen helpers: fixed label and key lists, regexes for pulling image sources and tags out
 * of HTML, a selectable payment-option row, and small functions that read or write Compose
 * MutableState holders. The resume observer is added inside a DisposableEffect scope and removed
 * when that effect is disposed. On each ON_RESUME it either clears a one-shot Boolean flag or asks
 * the RefreshController to refresh. The address helpers clear the selected address or a flag when
 * AddressesState reports no address, and pass the selected address plus form fields to a save
 * callback.
 */
package app.ui.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.currency.CurrencyUnit
import app.ui.components.AppIcons
import app.ui.components.ConfiguredIcon
import app.ui.components.themedClickable
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens

/**
 * Only clears the selection; when an address exists, the current selection is kept even if it is
 * null.
 */
internal fun resetSelectionIfUnavailable(address: AddressesState, selected: MutableState<Address?>) {
    if (!address.hasAddress()) setSelectedAddress(selected, null)
}

internal fun registerResumeObserver(
    owner: LifecycleOwner,
    resultHandler: RefreshController,
    state: MutableState<Boolean>,
    disposableScope: DisposableEffectScope,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        onLifecycleResume(resultHandler, state, event)
    }
    owner.lifecycle.addObserver(observer)
    // Removing the observer on dispose keeps it from outliving the effect; without this it would
    // keep firing refreshes after the screen leaves composition.
    return disposableScope.onDispose {
        owner.lifecycle.removeObserver(observer)
    }
}

fun setStateText(state: MutableState<String>, text: String) = setInput(state, text)

// On resume, a set flag is cleared once instead of refreshing.
internal fun onLifecycleResume(
    resultHandler: RefreshController,
    state: MutableState<Boolean>,
    event: Lifecycle.Event,
) {
    // Other lifecycle events are ignored. Example: flag true, resume, flag becomes false and no
    // refresh runs; the next resume refreshes.
    if (event == Lifecycle.Event.ON_RESUME) {
        if (isVisible(state)) setVisible(state, false) else resultHandler.refresh()
    }
}


/**
 * Works like resetSelectionIfUnavailable but on a Boolean flag, which is set to false.
 */
internal fun clearFlagIfUnavailable(address: AddressesState, flag: MutableState<Boolean>) {
    if (!address.hasAddress()) setFlagState2(flag, false)
}

fun setStateFlag(state: MutableState<Boolean>, flag: Boolean) = setBoolean(state, flag)

internal fun submitAddress(
    onSave: (Address, String, String, String, String, String, String, Boolean) -> Unit,
    state: MutableState<Address?>,
    receiver: String,
    phone: String,
    province: String,
    city: String,
    district: String,
    detail: String,
    selected: Boolean,
) = onSave(getShopState(state), receiver, phone, province, city, district, detail, selected)

/**
 * Copies the current value at call time; later writes to either state are not mirrored.
 */
internal fun copyStateValue(state: MutableState<Address?>, target: MutableState<Address?>) =
    setSelectedAddress(target, getShopState(state))

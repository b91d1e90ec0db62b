/*
 * Drives the scan screen: whether the camera may open, the code read from a frame or typed by hand,
 * the family it names (peek), joining it, and a message to show. An invite link read from a code
 * goes to the InviteLinkStore instead, which the graph follows to the invite page.
 */
package app.ui.scan

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.config.CurrencyUnit
import app.model.FamilyPeek
import app.net.ErrorMessages
import app.startup.AppServices
import app.startup.LoadResult
import kotlinx.coroutines.launch

/** The scan screen's state: the camera permission, the peeked family or its error, the join. */
data class PeekState(
    val cameraGranted: Boolean? = null,
    val code: String? = null,
    val isLoading: Boolean = false,
    val peek: FamilyPeek? = null,
    val error: String? = null,
    val joining: Boolean = false,
    val joined: Boolean = false,
    val message: String? = null,
) {
    /** Whether a result sheet is open, so frames are not read meanwhile. */
    val busy: Boolean get() = isLoading || peek != null || error != null || joining || joined
}

class CameraPermissionViewModel(private val services: AppServices) : ViewModel() {
    var state by mutableStateOf(PeekState())
        private set

    fun onCameraPermission(canOpenCamera: Boolean) {
        state = state.copy(cameraGranted = canOpenCamera)
    }

    /** A code read or typed: an invite link goes to the invite store, an 8-digit family number is peeked. */
    fun onCode(code: String) {
        if (state.busy) return
        val text = code.trim()
        if (services.inviteLinkResolver.consumeInviteUrl(text, CurrencyUnit.baseUrl())) return
        val number = text.takeIf { Regex("\\d{8}").matches(it) }
        if (number == null) {
            state = state.copy(message = "未识别到家庭编号")
            return
        }
        peek(number)
    }

    fun retryPeek() {
        state.code?.let { state = state.copy(error = null); peek(it) }
    }

    fun dismissPeek() {
        state = state.copy(peek = null, error = null, code = null)
    }

    fun confirmJoin() {
        val code = state.code ?: return
        if (state.joining) return
        state = state.copy(joining = true)
        viewModelScope.launch {
            state = when (val result = services.rewardStatusService.joinFamily(code)) {
                is LoadResult.Success -> state.copy(joining = false, joined = true, message = "已加入「${result.value.family?.name.orEmpty()}」")
                is LoadResult.Failure -> state.copy(joining = false, peek = null, error = ErrorMessages.format(result.error))
            }
        }
    }

    fun consumeMessage() {
        state = state.copy(message = null)
    }

    private fun peek(code: String) {
        state = state.copy(code = code, isLoading = true, error = null)
        viewModelScope.launch {
            state = when (val result = services.rewardStatusService.peekFamily(code)) {
                is LoadResult.Success -> state.copy(isLoading = false, peek = result.value)
                is LoadResult.Failure -> state.copy(isLoading = false, error = ErrorMessages.format(result.error))
            }
        }
    }
}

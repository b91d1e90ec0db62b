/*
 * Drives the identity screen: the account's real-name status from /app/me, the name, ID number and
 * consent inputs, and the submit, after which the profile is read again for the masked record.
 */
package identity

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.identity.IdentityState
import app.net.ErrorMessages
import app.startup.AppContainer
import app.startup.LoadResult
import kotlinx.coroutines.launch

class IdentityViewModel(private val container: AppContainer) : ViewModel() {
    var state by mutableStateOf(IdentityState())
        private set

    /** Reads the profile: a guest is not identified; a verified account shows its masked record. */
    fun load() {
        state = state.copy(loading = true, error = null)
        viewModelScope.launch {
            state = when (val profile = container.sessionService.syncProfile()) {
                is LoadResult.Success -> state.copy(
                    loading = false,
                    identified = !profile.value.isGuest,
                    identity = profile.value.realName,
                )
                is LoadResult.Failure -> state.copy(loading = false, error = ErrorMessages.format(profile.error))
            }
        }
    }

    fun refresh() = load()

    fun name(value: String) {
        state = state.copy(name = value)
    }

    fun idCard(value: String) {
        state = state.copy(idCard = value.trim().take(18))
    }

    fun consent(value: Boolean) {
        state = state.copy(consent = value)
    }

    /** Checks the inputs here first, so an incomplete form never reaches the server. */
    fun submit() {
        if (state.submitting) return
        val invalid = when {
            state.name.isBlank() -> "请输入真实姓名"
            state.idCard.length != 18 -> "请输入18位身份证号码"
            !state.consent -> "请先同意实名认证授权"
            else -> null
        }
        if (invalid != null) {
            state = state.copy(message = invalid)
            return
        }
        state = state.copy(submitting = true)
        viewModelScope.launch {
            when (val result = container.sessionService.submitRealName(state.name.trim(), state.idCard)) {
                is LoadResult.Success -> {
                    // The profile read again carries the verified, masked record the screen shows.
                    val profile = container.sessionService.syncProfile()
                    val identity = (profile as? LoadResult.Success)?.value?.realName ?: result.value
                    state = state.copy(submitting = false, identity = identity)
                }
                is LoadResult.Failure -> state = state.copy(submitting = false, message = ErrorMessages.format(result.error))
            }
        }
    }

    fun consumeMessage() {
        state = state.copy(message = null)
    }
}

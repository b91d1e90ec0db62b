/*
 * Drives the referrer-binding screen through a single ReferrerBindingState that only this class
 * replaces. Each action checks busy before it starts a coroutine, so while a logout or a bind is
 * in flight, further input is ignored. A profile sync runs on creation and after every successful
 * bind.
 */
package app.invite

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.net.ErrorMessages
import app.startup.AppContainer
import app.startup.LoadResult
import kotlinx.coroutines.launch

class InviteViewModel2(
    private val container: AppContainer
) : ViewModel() {
    /**
     * Each change replaces the whole state with a copy, and the private setter keeps every write
     * inside the actions below.
     */
    var state by mutableStateOf(ReferrerBindingState())
        private set

    init {
        refreshInvites()
    }

    fun clearAccount() {
        if (state.busy) return
        state = state.copy(busy = true, error = null)
        viewModelScope.launch {
            // Local tokens and storage are cleared only after the server logout succeeds; on
            // failure nothing local is touched and the formatted error is shown.
            when (val result = container.sessionService.logout()) {
                is LoadResult.Success -> {
                    container.tokenRevoker.disconnect()
                    container.storage.clearLogin()
                    container.tokenSource.clear()
                    container.tokenRevoker.clearState()
                    state = state.copy(busy = false, loggedOut = true)
                }
                is LoadResult.Failure -> state = state.copy(
                    busy = false,
                    error = ErrorMessages.format(result.error)
                )
            }
        }
    }

    fun onPhoneInput(value: String) {
        if (state.busy) return
        // Keeps digits only and caps the result at eight, so "12-34 5678 9" becomes "12345678".
        val phone = value.filter { it in '0'..'9' }.take(8)
        state = state.copy(code = phone, error = null)
    }

    fun refreshInvites() {
        if (state.busy) return
        state = state.copy(loading = true, error = null)
        viewModelScope.launch {
            // A successful sync marks the screen complete when entry access is not locked, and it
            // clears verifyRequired so a later send can bind again.
            when (val profile = container.sessionService.syncProfile()) {
                is LoadResult.Success -> state = state.copy(
                    loading = false,
                    complete = !profile.value.entryAccess.let { it.loginRequired || it.referrerRequired },
                    verifyRequired = false
                )
                is LoadResult.Failure -> state = state.copy(
                    loading = false,
                    error = ErrorMessages.format(profile.error)
                )
            }
        }
    }

    fun sendInvite() {
        if (state.busy || state.loading || !isValidInviteCode(state.code)) return
        // After an ambiguous failure the bind may already have taken effect, so a send re-syncs
        // the profile instead of binding a second time.
        if (state.verifyRequired) {
            refreshInvites()
            return
        }
        val phone = state.code ?: return
        state = state.copy(busy = true, error = null)
        viewModelScope.launch {
            when (val result = container.updateService.bindInvite(phone)) {
                is LoadResult.Success -> {
                    container.receiptLedger.playSound("邀请奖励", result.value.newUserRewardAmount, false)
                    // busy must be false before refreshInvites runs, because that method returns
                    // early while busy.
                    state = state.copy(busy = false)
                    refreshInvites()
                }
                is LoadResult.Failure -> {
                    // If isLocalError flags the error, the bind counts as possibly committed: a
                    // prompt to check the binding is appended, and the next send becomes a sync.
                    val maybeCommitted = result.error.isLocalError()
                    state = state.copy(
                        busy = false,
                        error = ErrorMessages.format(result.error) +
                            if (maybeCommitted) "；请先核对绑定结果。" else "",
                        verifyRequired = maybeCommitted
                    )
                }
            }
        }
    }
}

/*
 * Drives an invite-code claim screen through one Compose-observed state object that only this
 * ViewModel replaces, always by copying. Typed input is cleaned into a code. Submitting first asks
 * for confirmation, then the claim calls bindInvite. A failure can switch the screen into a verify
 * mode, in which the next submit checks the invite summary instead of claiming again. Every
 * network result is dropped if the stored user id changed while the call was running. A profile
 * sync fills the reward and runs once at construction.
 */
package app.invite

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.startup.AppContainer
import app.startup.LoadResult
import kotlinx.coroutines.launch
import app.net.ErrorMessages

class InviteDetailViewModel(
    private val container: AppContainer,
) : ViewModel() {
    var state by mutableStateOf(InviteClaimState())
        private set

    init {
        // Starts the profile load as soon as the ViewModel is created, so callers never need to
        // call refresh first.
        refresh()
    }

    fun onInviteCodeChange(value: String) {
        // Drops non-digits before truncating: "12a34-567890" becomes "12345678". Any shown message
        // is cleared on each keystroke.
        state = state.copy(
            code = value.filter { it in '0'..'9' }.take(InviteCodeLength),
            message = null,
        )
    }

    fun onSubmitInviteCode() {
        if (state.claiming) return
        // Once a failed claim has set verifyRequired, submit only verifies and never binds again
        // until verification resets the flag.
        if (state.verifyRequired) {
            verifyInviteCode()
            return
        }
        if (!isInviteCode(state.code)) {
            state = state.copy(message = "请输入 8 位邀请码")
            return
        }
        // Valid input only raises confirmClaim; the actual bind waits for claimInviteCode.
        state = state.copy(confirmClaim = true, message = null)
    }

    fun claimInviteCode() {
        val code = state.code
        // Checks again because this can be called directly; every rejection also closes the
        // confirmation.
        if (!isInviteCode(code) || state.claiming || state.verifyRequired) {
            state = state.copy(confirmClaim = false, message = "请输入 8 位邀请码")
            return
        }
        // claiming is set before launching, so repeated calls return early while the bind is in
        // flight.
        state = state.copy(claiming = true, confirmClaim = false, message = null)
        viewModelScope.launch {
            // The user id is read before the network call so that the check afterwards compares
            // against the user who started the claim.
            val reviewVersion = container.storage.userId()
            val result = container.updateService.bindInvite(code)
            // Drop the result if the signed-in user changed meanwhile.
            if (reviewVersion != container.storage.userId()) {
                state = state.copy(claiming = false)
                return@launch
            }
            when (result) {
                is LoadResult.Success -> {
                    val credited = result.value.newUserRewardAmount
                    state = state.copy(
                        claiming = false,
                        code = "",
                        credited = credited,
                    )
                    // Appended only after state shows the credited amount, using the same
                    // newUserRewardAmount value.
                    container.receiptLedger.append(
                        title = InviteRewardReceiptTitle,
                        amount = credited,
                        positive = false,
                    )
                }

                is LoadResult.Failure -> {
                    // On failure the error text and the optional verify hint are joined into one
                    // message.
                    val verifyRequired = result.error.isInviteVerificationRequired
                    state = state.copy(
                        claiming = false,
                        verifyRequired = verifyRequired,
                        message = ErrorMessages.toUserMessage(result.error) +
                            if (verifyRequired) "；请先核对绑定结果。" else "",
                    )
                }
            }
        }
    }

    fun clearError() {
        state = state.copy(message = null)
    }

    fun clearMessages() {
        // Only closes the confirmation; message stays as it is.
        state = state.copy(confirmClaim = false)
    }

    fun refresh() {
        // The flags change synchronously, so the UI shows loading before the coroutine runs.
        state = state.copy(loading = true, error = null)
        viewModelScope.launch {
            refreshState()
        }
    }

    fun verifyInviteCode() {
        if (state.claiming) return
        val reviewVersion = container.storage.userId()
        state = state.copy(claiming = true, message = null)
        viewModelScope.launch {
            val result = container.updateService.getInviteSummary()
            // Drop the result if the signed-in user changed meanwhile.
            if (reviewVersion != container.storage.userId()) {
                state = state.copy(claiming = false)
                return@launch
            }
            when (result) {
                is LoadResult.Success -> {
                    // A confirmed binding sets credited to 0 because the summary carries no reward
                    // amount.
                    if (result.value.isInvited) {
                        state = state.copy(
                            claiming = false,
                            verifyRequired = false,
                            rewardUnconfirmed = true,
                            credited = 0,
                        )
                    } else {
                        state = state.copy(
                            claiming = false,
                            verifyRequired = false,
                            message = "尚未绑定，请核对邀请码后重试。",
                        )
                    }
                }
                is LoadResult.Failure -> {
                    // verifyRequired stays set here, so the next submit retries verification.
                    state = state.copy(claiming = false, message = "暂时无法核对绑定结果，请稍后重试。")
                }
            }
        }
    }

    private suspend fun refreshState() {
        when (val result = container.sessionService.syncProfile()) {
            is LoadResult.Success -> {
                // Only reward is taken from the synced profile.
                state = state.copy(
                    loading = false,
                    reward = result.value.reward,
                    error = null,
                )
            }

            is LoadResult.Failure -> {
                state = state.copy(
                    loading = false,
                    error = ErrorMessages.toUserMessage(result.error),
                )
            }
        }
    }

    private companion object {
        /**
         * Used both to truncate input and to size the prompt text.
         */
        const val InviteCodeLength = 8
        const val InviteRewardReceiptTitle = "邀请奖励"
    }
}

/*
 * Runs account deregistration and exposes progress, completion and error as Compose state read
 * through plain getters. logout() rejects repeat calls and guest accounts, then wraps the network
 * call between tokenRevoker prepare and either commit or rollback. On success it clears stored
 * settings and tokens before flagging completion. The in-progress flag is reset after either
 * outcome.
 */
package app.ui.settings

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.net.ErrorMessages
import app.startup.AppContainer
import app.startup.LoadResult
import kotlinx.coroutines.launch

class LogoutViewModel(
    private val container: AppContainer
) : ViewModel() {
    private val loggingOut = mutableStateOf(false)
    private val error = mutableStateOf<String?>(null)
    private val loggedOut = mutableStateOf(false)

    val isLoggingOut: Boolean
        get() = loggingOut.value

    val isLoggedOut: Boolean
        get() = loggedOut.value

    val errorMessage: String?
        get() = error.value

    fun logout() {
        // Ignores calls while a request runs or after success, so this view model never prepares
        // the revoker twice.
        if (isLoggingOut || isLoggedOut) return
        if (container.userSettings.isGuest) {
            setError("游客账户不能注销")
            return
        }
        setLoggingOut(true)
        setError(null)
        // Prepared before the coroutine starts, and every branch below ends with commit or
        // rollback.
        container.tokenRevoker.prepare()
        viewModelScope.launch {
            when (val result = container.sessionService.deleteAccount()) {
                is LoadResult.Success -> {
                    // Stored data is cleared only after the call succeeds, so a failure leaves the
                    // session usable.
                    container.userSettings.loginNeeded = true
                    container.userSettings.clearLogin()
                    container.tokenSource.clear()
                    container.tokenRevoker.commit()
                    setLoggedOut(true)
                }

                is LoadResult.Failure -> {
                    setError(ErrorMessages.format(result.error))
                    container.tokenRevoker.rollback()
                }
            }
            // Runs after both branches, so the action is available again after a failure.
            setLoggingOut(false)
        }
    }

    private fun setLoggingOut(value: Boolean) {
        loggingOut.value = value
    }

    private fun setLoggedOut(value: Boolean) {
        loggedOut.value = value
    }

    private fun setError(value: String?) {
        error.value = value
    }
}

/*
 * Loads one enrollment's execution detail into Compose state and lets the user abandon it, tied to
 * the account that was signed in when the view model was built. observeAccount starts the fetch
 * and runs again after a successful abandon, and both paths write through setUiState. A collector
 * on the storage account key watches for a different account. When one appears, it clears the form
 * events and locks the screen with an error.
 */
package app.ui.task

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.net.ErrorMessages
import app.startup.AppContainer
import app.startup.LoadResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class EnrollmentViewModel(
    private val container: AppContainer,
    private val enrollmentId: String
) : ViewModel() {
    val events = ApplicationFormState()
    private var accountJob: Job? = null
    /**
     * Captured once, so every later load is dropped when the stored user no longer matches it.
     */
    private val currentAccountId = container.storage.userId
    private val uiStateHolder = mutableStateOf(EnrollmentDetailState())
    val uiState: EnrollmentDetailState
        get() = uiStateHolder.value

    init {
        observeAccount()
        viewModelScope.launch {
            container.storage.accountKey.collect { accountId ->
                if (accountId != currentAccountId) {
                    // Cancelling stops an in-flight fetch from replacing the switch error with the
                    // old account's data.
                    accountJob?.cancel()
                    events.reset()
                    setUiState(EnrollmentDetailState(loading = false, error = "账号已切换，请重新打开任务"))
                }
            }
        }
    }

    fun joinEnrollment() {
        // Ignored while a load is flagged, before any detail exists, or when the server no longer
        // lets the execution be abandoned.
        if (uiState.loading) return
        val task = uiState.detail ?: return
        if (!task.canAbandon) return
        setUiState(uiState.copy(loading = true, error = null))
        viewModelScope.launch {
            when (val result = container.taskClient.abandon(enrollmentId)) {
                is LoadResult.Success -> observeAccount()
                is LoadResult.Failure -> setUiState(
                    uiState.copy(loading = false, error = ErrorMessages.format(result.error))
                )
            }
        }
    }

    fun observeAccount() {
        if (container.storage.userId != currentAccountId) return
        // Cancelling the previous fetch keeps a slower earlier response from overwriting a newer
        // one.
        accountJob?.cancel()
        setUiState(uiState.copy(error = null))
        accountJob = viewModelScope.launch {
            val result = container.taskClient.getExecution(enrollmentId)
            // Checked again after the suspending call, since the account may switch while the
            // request runs.
            if (container.storage.userId != currentAccountId) return@launch
            setUiState(
                when (result) {
                    is LoadResult.Success -> uiState.copy(loading = false, detail = result.value)
                    is LoadResult.Failure -> uiState.copy(loading = false, error = ErrorMessages.format(result.error))
                }
            )
        }
    }

    private fun setUiState(state: EnrollmentDetailState) {
        uiStateHolder.value = state
    }
}

package app.ui.task

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.di.AppContainer
import app.di.Result
import app.error.ErrorMapper
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class EnrollmentViewModel(
    private val container: AppContainer,
    private val enrollmentId: String
) : ViewModel() {
    val events = ApplicationFormState()
    private var accountJob: Job? = null
    /**
     * Captured once at construction. Later loads compare against it so another account's data is
     * never shown.
     */
    private val currentAccountId = container.session.accountId
    private val uiStateHolder = mutableStateOf(EnrollmentDetailState())
    val uiState: EnrollmentDetailState
        get() = uiStateHolder.value

    init {
        observeAccount()
        viewModelScope.launch {
            container.session.accountIdFlow.collect { accountId ->
                if (accountId != currentAccountId) {
                    accountJob?.cancel()
                    events.reset()
                    setUiState(EnrollmentDetailState(loading = false, error = "账号已切换，请重新打开任务"))
                }
            }
        }
    }

    fun joinEnrollment() {
        // Ignored while a load is flagged or before any detail exists.
        if (uiState.loading) return
        val task = uiState.detail ?: return
        if (!isDeadlinePending(task)) return
        setUiState(uiState.copy(error = null))
        viewModelScope.launch {
            when (val result = container.enrollmentRepository.abandon(enrollmentId)) {
                is Result.Success -> observeAccount()
                is Result.Failure -> setUiState(
                    uiState.copy(loading = false, error = ErrorMapper.toMessage(result.error))
                )
            }
        }
    }

    fun observeAccount() {
        if (container.session.accountId != currentAccountId) return
        // Cancelling the previous job means only the latest request's result is applied.
        accountJob?.cancel()
        setUiState(uiState.copy(error = null))
        accountJob = viewModelScope.launch {
            val result = container.enrollmentRepository.getExecution(enrollmentId)
            // The account may change while the request is suspended. A late result is then
            // dropped.
            if (container.session.accountId != currentAccountId) return@launch
            setUiState(
                when (result) {
                    is Result.Success -> uiState.copy(loading = false, detail = result.data)
                    is Result.Failure -> uiState.copy(loading = false, error = ErrorMapper.toMessage(result.error))
                }
            )
        }
    }

    private fun setUiState(state: EnrollmentDetailState) {
        uiStateHolder.value = state
    }
}

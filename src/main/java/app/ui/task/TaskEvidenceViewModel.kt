/*
 * Holds one Compose state value of TaskDetailUiState and drives it from two coroutine flows:
 * loading the task through taskClient.reportIssue and submitting answers through
 * taskClient.enroll. A load starts at construction, after every successful submit, after a submit
 * failure that is not login-related, after an issue switch, and when refreshIfNeeded finds that
 * login is no longer needed. The refreshCount counter makes sure only the newest load writes its
 * result. Error code 20011, or a login flag in storage, turns a submit into a pending retry
 * instead of an error message.
 */
package app.ui.task

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.net.ErrorMessages
import kotlinx.coroutines.launch
import org.json.JSONArray
import app.startup.AppContainer
import app.startup.LoadResult

/**
 * 任务详情的证据加载、重新加载与提交状态机。
 *
 * 只管理 [TaskDetailUiState]，不直接改 UI。
 */
class TaskEvidenceViewModel(
    private val container: AppContainer,
    private val taskId: String
) : ViewModel() {
    companion object

    /**
     * Every change goes through setUiState, which replaces the whole value so Compose readers
     * recompose.
     */
    private val uiState = mutableStateOf(TaskDetailUiState())

    /**
     * Null until selectIssue is called, and passed as-is to reportIssue on every load.
     */
    private var issueId: String? = null

    // 每次加载递增，用于丢弃过期的加载结果
    private var refreshCount = 0

    init {
        // Starts the first load as soon as the ViewModel is created.
        loadDetail()
    }

    fun getUiState(): TaskDetailUiState {
        return this.uiState.value
    }

    fun setUiState(value: TaskDetailUiState) {
        this.uiState.value = value
    }

    fun dismissSubmitDialog() {
        setUiState(getUiState().copy(submitError = null))
    }

    fun dismissRetryDialog() {
        setUiState(getUiState().copy(showRetry = false))
    }

    fun dismissPrompt() {
        setUiState(getUiState().copy(showPrompt = false))
    }

    /**
     * 提交任务证据。
     *
     * 当前 ViewModel 只负责：登录拦截、loading/错误态、以及提交后重新加载详情。
     */
    fun submitAnswers(answers: JSONArray) {
        // A null task counts as not applicable, and the submit is also blocked while another
        // submit is running or the success prompt is showing.
        if (getUiState().submitting || getUiState().showPrompt || getUiState().task?.canApply != true) {
            return
        }
        // No request is made here; raising showRetry lets refreshIfNeeded reload once login is
        // done.
        if (container.storage.loginNeeded) {
            setUiState(getUiState().copy(showRetry = true))
            return
        }
        setUiState(getUiState().copy(submitting = true, submitError = null))
        viewModelScope.launch {
            // The version id is read when the coroutine runs, not when submitAnswers was called.
            val taskVersionId = getUiState().task?.versionId.orEmpty()
            when (val result = container.taskClient.enroll(taskId, taskVersionId, answers)) {
                is LoadResult.Success -> {
                    setUiState(
                        getUiState().copy(
                            submitting = false,
                            showPrompt = true
                        )
                    )
                    // Reloads so the detail reflects the enrollment; showPrompt stays true until
                    // dismissPrompt, which keeps further submits blocked.
                    loadDetail()
                }

                is LoadResult.Failure -> {
                    // Code 20011 is handled as a login requirement: the retry dialog is shown
                    // instead of a message, and the reload is skipped until refreshIfNeeded.
                    val requiresLogin = result.error.code == 20011
                    setUiState(
                        getUiState().copy(
                            submitting = false,
                            showRetry = requiresLogin,
                            submitError = if (requiresLogin) null else ErrorMessages.format(result.error)
                        )
                    )
                    if (!requiresLogin) {
                        loadDetail()
                    }
                }
            }
        }
    }

    fun loadDetail() {
        // Each call takes a new id, and only a result whose id still equals refreshCount is
        // applied. For example, if calls 1 and 2 overlap and call 1 finishes last, 1 ≠ 2, so its
        // result is dropped.
        val requestId = ++refreshCount
        // Clears the old load error but keeps the previous task visible until the new one arrives.
        setUiState(getUiState().copy(loading = true, loadError = null))
        viewModelScope.launch {
            when (val result = container.taskClient.reportIssue(taskId, issueId)) {
                is LoadResult.Success -> {
                    if (requestId == refreshCount) {
                        // The state's own refreshCount is a separate counter that goes up on each
                        // applied successful load, so it changes even when the task value is
                        // equal.
                        setUiState(
                            getUiState().copy(
                                loading = false,
                                task = result.value,
                                refreshCount = getUiState().refreshCount + 1
                            )
                        )
                    }
                }

                is LoadResult.Failure -> {
                    // A failed load leaves any previously loaded task in place and only sets the
                    // error text.
                    if (requestId == refreshCount) {
                        setUiState(
                            getUiState().copy(
                                loading = false,
                                loadError = ErrorMessages.format(result.error)
                            )
                        )
                    }
                }
            }
        }
    }

    fun refreshIfNeeded() {
        // Does nothing unless a login retry is pending and storage no longer requires login.
        if (getUiState().showRetry && !container.storage.loginNeeded) {
            setUiState(getUiState().copy(showRetry = false))
            loadDetail()
        }
    }

    fun selectIssue(issueId: String) {
        // Ignored while submitting, so issueId and the task cannot change under an in-flight
        // submit.
        if (getUiState().submitting) return
        this.issueId = issueId
        // 切换证据项时先清空当前任务，再重新加载。
        setUiState(getUiState().copy(task = null))
        loadDetail()
    }
}

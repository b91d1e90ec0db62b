/*
 * One feedback ticket's conversation: loads the ticket (again on refresh), sends a reply with its
 * uploaded images, and uploads a picked image for the reply form. Written from its callers
 * (ChatViewModelFactory, SendMessageRef, SendUriHandler, RefreshRef, ConsumeSendErrorRef) and the
 * FeedbackDetailState the detail screen reads.
 */
package app.ui.chat

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.composer.AttachmentReader
import app.composer.FeedbackDetailState
import app.net.ErrorMessages
import app.startup.AppContainer
import app.startup.LoadResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChatViewModel(
    private val container: AppContainer,
    private val conversationId: String,
) : ViewModel() {
    var state by mutableStateOf(FeedbackDetailState())
        private set

    init {
        load()
    }

    /** Loads the ticket again; the loaded one stays on screen meanwhile. */
    fun refresh() {
        if (state.loading || state.refreshing) return
        state = state.copy(refreshing = state.ticket != null, loading = state.ticket == null)
        load()
    }

    private fun load() {
        viewModelScope.launch {
            state = when (val result = container.exchangeService.fetchFeedbackDetail(conversationId)) {
                is LoadResult.Success -> state.copy(loading = false, refreshing = false, ticket = result.value, errorCode = null, errorMessage = null)
                is LoadResult.Failure -> state.copy(
                    loading = false,
                    refreshing = false,
                    errorCode = result.error.code,
                    errorMessage = ErrorMessages.format(result.error),
                )
            }
        }
    }

    /** Sends a reply; on success the ticket is the one the server returns and the form is cleared (sentVersion). */
    fun send(text: String, attachments: List<String>) {
        if (state.sending || (text.isBlank() && attachments.isEmpty())) return
        state = state.copy(sending = true, sendError = null)
        viewModelScope.launch {
            state = when (val result = container.exchangeService.replyFeedback(conversationId, text.trim(), attachments)) {
                is LoadResult.Success -> state.copy(sending = false, ticket = result.value, sentVersion = state.sentVersion + 1)
                is LoadResult.Failure -> state.copy(sending = false, sendError = ErrorMessages.format(result.error))
            }
        }
    }

    /** Reads and uploads a picked image; the url it gets is what a reply sends. */
    suspend fun sendUri(context: Context, uri: Uri): Result<String> {
        val bytes = withContext(Dispatchers.IO) { AttachmentReader.readBytes(context, uri) }
            ?: return Result.failure(IllegalStateException("图片读取失败"))
        return when (val result = container.exchangeService.uploadFeedbackImage(bytes)) {
            is LoadResult.Success -> Result.success(result.value)
            is LoadResult.Failure -> Result.failure(IllegalStateException(ErrorMessages.format(result.error)))
        }
    }

    fun consumeSendError() {
        state = state.copy(sendError = null)
    }
}

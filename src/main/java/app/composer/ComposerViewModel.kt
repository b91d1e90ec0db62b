/*
 * Holds the state of a feedback composer screen in one Compose state value and changes it only by
 * passing new copies to setState. Creating the model starts a category load. User actions edit the
 * caption, the category and up to three attachments. Each attachment is read on the IO dispatcher
 * and uploaded in its own coroutine, which later writes back a token or a failure flag by id.
 * Sending submits the chosen category, the trimmed caption and the collected tokens, and most
 * edits are ignored while isSending is true.
 */
package app.composer

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.net.ErrorMessages
import app.startup.AppContainer
import app.startup.LoadResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.UUID

/**
 * Uses the container only for exchangeService, whose calls return LoadResult values that each
 * caller splits into Success and Failure branches.
 */
class ComposerViewModel(
    private val container: AppContainer,
) : ViewModel() {
    /**
     * Composition observes reads of this value, so a change reaches the UI only when setState
     * assigns a new ComposerState copy.
     */
    private val state = mutableStateOf(ComposerState())

    init {
        // Runs once per instance, so the first state the UI reads already has isLoading set to
        // true.
        loadInitialData()
    }

    fun getState(): ComposerState {
        return state.value
    }

    fun addAttachment(context: Context, uri: Uri) {
        val currentState = getState()
        // At most three attachments, and none while sending
        if (currentState.isSending || currentState.attachments.size >= 3) return
        // The random id lets the upload result find this item later, even if other attachments
        // were removed in between.
        val attachmentId = UUID.randomUUID().toString()
        setState(
            currentState.copy(
                draftId = null,
                attachments = currentState.attachments + Attachment(
                    id = attachmentId,
                    uri = uri,
                    isPending = true,
                ),
            ),
        )
        // The pending item is already in state when the upload starts; if it is removed before the
        // result arrives, the result's map finds no match and changes nothing.
        uploadAttachment(context = context, attachmentId = attachmentId, uri = uri)
    }

    fun clearError() {
        setState(getState().copy(error = null))
    }

    fun loadInitialData() {
        // Clearing error here lets a retry after a failed load hide the old message while loading.
        setState(getState().copy(isLoading = true, error = null))
        viewModelScope.launch {
            when (val result = container.exchangeService.fetchCategories()) {
                is LoadResult.Success -> {
                    val categories = result.value
                    // State is read after the suspend call, so a category chosen during loading is
                    // respected. Selected "b" with categories ["a","b"] keeps "b"; selected "c"
                    // falls back to "a"; an empty list gives null.
                    val currentCode = getState().categoryCode
                    // Keep the selected category if it still exists, otherwise fall back to the first one
                    val nextCode = currentCode?.takeIf { code -> categories.any { it.code == code } } ?: categories.firstOrNull()?.code
                    setState(
                        getState().copy(
                            isLoading = false,
                            categories = categories,
                            categoryCode = nextCode,
                        ),
                    )
                }
                is LoadResult.Failure -> setState(getState().copy(isLoading = false, error = ErrorMessages.describe(result.value)))
            }
        }
    }

    fun removeAttachment(id: String) {
        val currentState = getState()
        if (currentState.isSending) return
        setState(
            currentState.copy(
                draftId = null,
                attachments = currentState.attachments.filterNot { it.id == id },
            ),
        )
    }

    fun sendPost() {
        val currentState = getState()
        if (!currentState.canSend) return

        val currentDraft = currentState.draft
        // When a draft exists, no request is made: only sendAttempts is incremented and the
        // draft's id and token are copied into state.
        if (currentDraft != null) {
            setState(
                getState().copy(
                    sendAttempts = getState().sendAttempts + 1,
                    draftId = currentDraft.draftId,
                    draftToken = currentDraft.draftToken,
                ),
            )
            return
        }

        // A null category ends the call with no state change.
        val categoryCode = currentState.categoryCode ?: return
        // With isSending true, caption, category and attachment edits are ignored until the result
        // arrives.
        setState(getState().copy(isSending = true, error = null))
        viewModelScope.launch {
            // Uses the state captured before launch. mapNotNull keeps only attachments that
            // received a token, so three attachments with one finished upload send a list of one.
            when (
                val result =
                    container.exchangeService.submitFeedback(
                        categoryCode = categoryCode,
                        content = currentState.caption.trim(),
                        images = currentState.attachments.mapNotNull { it.token },
                    )
            ) {
                is LoadResult.Success -> setState(
                    getState().copy(
                        isSending = false,
                        ticket = result.value,
                    ),
                )

                is LoadResult.Failure -> setState(
                    getState().copy(
                        isSending = false,
                        error = ErrorMessages.describe(result.value),
                    ),
                )
            }
        }
    }

    fun setCaption(value: String) {
        if (getState().isSending) return
        // Any caption edit clears draftId, as do category and attachment changes.
        setState(getState().copy(caption = value, draftId = null))
    }

    fun setState(newState: ComposerState) {
        state.value = newState
    }

    fun setCategoryCode(code: String) {
        if (getState().isSending) return
        setState(getState().copy(categoryCode = code, draftId = null))
    }

    fun shareAttachment(context: Context, id: String) {
        val currentState = getState()
        if (currentState.isSending) return
        // Only a failed attachment that still has a uri can be retried. The same id is reused, so
        // the item keeps its place in the list.
        val target = currentState.attachments.firstOrNull { it.id == id && it.isFailed } ?: return
        val uri = target.uri ?: return
        setState(
            currentState.copy(
                draftId = null,
                attachments = currentState.attachments.map { item ->
                    if (item.id == id) {
                        item.copy(isPending = true, isFailed = false)
                    } else {
                        item
                    }
                },
            ),
        )
        uploadAttachment(context = context, attachmentId = id, uri = uri)
    }

    fun updateAttachmentFlag(attachmentId: String, failed: Boolean) {
        val currentState = getState()
        setState(
            currentState.copy(
                attachments = currentState.attachments.map { item ->
                    if (item.id == attachmentId) {
                        // Clears pending and sets the flag for the matching id only; an unknown id
                        // leaves the list unchanged.
                        item.copy(isPending = false, isFailed = failed)
                    } else {
                        item
                    }
                },
            ),
        )
    }

    private fun uploadAttachment(context: Context, attachmentId: String, uri: Uri) {
        viewModelScope.launch {
            // The read runs off the main thread. A null result marks the item failed with no
            // network call and no screen error.
            val bytes = withContext(Dispatchers.IO) {
                AttachmentReader.readBytes(context, uri)
            }
            if (bytes == null) {
                updateAttachmentFlag(attachmentId = attachmentId, failed = true)
                return@launch
            }
            when (val result = container.exchangeService.uploadFeedbackImage(bytes = bytes)) {
                is LoadResult.Success -> {
                    // State is read again after the upload suspends, so edits made meanwhile are
                    // not overwritten.
                    val currentState = getState()
                    setState(
                        currentState.copy(
                            attachments = currentState.attachments.map { item ->
                                if (item.id == attachmentId) {
                                    item.copy(
                                        token = result.value,
                                        isPending = false,
                                        isFailed = false,
                                    )
                                } else {
                                    item
                                }
                            },
                        ),
                    )
                }

                is LoadResult.Failure -> {
                    // A failed upload both flags the item and sets a screen-level error message.
                    updateAttachmentFlag(attachmentId = attachmentId, failed = true)
                    setState(getState().copy(error = ErrorMessages.describe(result.value)))
                }
            }
        }
    }
}

/*
 * The feedback screens' states as their view models write them and their screens read them: the
 * ticket list (FeedbackUiState), the composer of a new ticket (ComposerState with its Attachment
 * items, read through AttachmentReader) and one ticket's conversation (FeedbackDetailState), and the
 * tag colour of a ticket status.
 */
package app.composer

import android.content.Context
import android.net.Uri
import app.model.CouponCategory
import app.model.FeedbackCategory
import app.model.FeedbackTicket
import app.model.FeedbackTicketDetail
import app.ui.components.AppColorRole

data class FeedbackUiState(
    val items: List<FeedbackTicket> = emptyList(),
    val registeredFilters: List<CouponCategory> = emptyList(),
    val page: Int = 1,
    val hasMore: Boolean = false,
    val statusIndex: Int = 0,
    val isLoading: Boolean = true,
    val isLoadingMore: Boolean = false,
    val isRefreshing: Boolean = false,
    val errorMessage: String? = null,
    val loadMoreError: String? = null,
    val notice: String? = null,
) {
    /** A load is running, so what it brings is current; otherwise the list may have changed meanwhile (a new ticket, a reply). */
    fun isFresh(): Boolean = isLoading || isRefreshing
}

/** A picked image: its uri, and once uploaded the url (token) the ticket sends. */
data class Attachment(
    val id: String,
    val uri: Uri?,
    val token: String? = null,
    val isPending: Boolean = false,
    val isFailed: Boolean = false,
)

/** A draft the server already holds for this form. */
data class ComposerDraft(val draftId: String, val draftToken: String?)

data class ComposerState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val categories: List<FeedbackCategory> = emptyList(),
    val categoryCode: String? = null,
    val caption: String = "",
    val attachments: List<Attachment> = emptyList(),
    val isSending: Boolean = false,
    val ticket: FeedbackTicketDetail? = null,
    val draft: ComposerDraft? = null,
    val draftId: String? = null,
    val draftToken: String? = null,
    val sendAttempts: Int = 0,
) {
    /** A category and a description, and no image still uploading. */
    val canSend: Boolean
        get() = !isSending && !isLoading && categoryCode != null && caption.isNotBlank() && attachments.none { it.isPending }
}

object AttachmentReader {
    /** The bytes behind [uri], or null when it cannot be read. */
    fun readBytes(context: Context, uri: Uri): ByteArray? =
        runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()?.takeIf { it.isNotEmpty() }
}

data class FeedbackDetailState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val ticket: FeedbackTicketDetail? = null,
    val errorCode: Int? = null,
    val errorMessage: String? = null,
    val sending: Boolean = false,
    val sendError: String? = null,
    val sentVersion: Int = 0,
)

/** The tag colour of a ticket status: waiting, answered or closed. */
fun getFeedbackStateChipState(status: String): AppColorRole = when (status) {
    "PENDING" -> AppColorRole.Warn
    "REPLIED" -> AppColorRole.Success
    "CLOSED" -> AppColorRole.Muted
    else -> AppColorRole.Brand
}

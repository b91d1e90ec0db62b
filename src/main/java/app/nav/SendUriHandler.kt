package app.nav

import android.content.Context
import android.net.Uri
import app.ui.chat.ChatViewModel

/**
 * Passes a picked content [Uri] to [ChatViewModel.sendUri] together with the bound
 * [Context] and returns its result.
 */
class SendUriHandler(private val chatViewModel: ChatViewModel, private val context: Context) {
    /**
     * Suspends for as long as sendUri does, and its return type is whatever sendUri returns.
     */
    suspend fun handleUri(uri: Uri) = chatViewModel.sendUri(context, uri)
}

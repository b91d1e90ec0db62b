package app.nav

import app.ui.chat.ChatViewModel

/** Stable bound reference to [ChatViewModel.consumeSendError]. */
class ConsumeSendErrorRef(private val chatViewModel: ChatViewModel) : () -> Unit {
    /**
     * Holds only the view-model, so one remembered instance stays equal across recompositions.
     */
    override fun invoke() { chatViewModel.consumeSendError() }
}

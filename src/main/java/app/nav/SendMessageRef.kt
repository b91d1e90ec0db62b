package app.nav

import app.ui.chat.ChatViewModel

/**
 * A bound ref: (text, attachments) -> send, bound to [chatViewModel].
 */
class SendMessageRef(private val chatViewModel: ChatViewModel) : (String, List<String>) -> Unit {
    fun sendMessage(text: String, attachments: List<String>) { chatViewModel.send(text, attachments) }
    /**
     * Lets the reference be passed wherever a (String, List<String>) -> Unit is expected.
     */
    override fun invoke(text: String, attachments: List<String>) = sendMessage(text, attachments)
}

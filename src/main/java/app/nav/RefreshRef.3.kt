package app.nav

import app.ui.chat.ChatViewModel

/**
 * Stable named reference: delegates to [ChatViewModel.refresh] on the shared [chatViewModel].
 */
class RefreshRef(private val chatViewModel: ChatViewModel) : () -> Unit {
    fun refresh() { chatViewModel.refresh() }
    /**
     * Lets the reference be passed wherever a () -> Unit is expected.
     */
    override fun invoke() = refresh()
}

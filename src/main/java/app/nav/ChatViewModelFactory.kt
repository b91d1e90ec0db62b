/*
 * Builds a ChatViewModel for one conversation id, handing it the app container, whenever the
 * view-model provider asks this factory.
 */
package app.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.startup.AppContainer
import app.ui.chat.ChatViewModel

/** Creates a [ChatViewModel] for [conversationId]. */
class ChatViewModelFactory(
    private val appContainer: AppContainer,
    private val conversationId: String,
) : ViewModelProvider.Factory {
    /**
     * Each call returns a new ChatViewModel cast to T, whatever modelClass and extras hold.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T =
        ChatViewModel(appContainer, conversationId) as T
}

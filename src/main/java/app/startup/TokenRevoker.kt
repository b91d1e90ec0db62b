package app.startup

import app.realtime.AdSession
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Ends the local session when the user leaves it (a fresh login, a ban) and holds the message
 * that explains why, for the login page to show.
 */
class TokenRevoker(private val session: AdSession) {
    private val messageState = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = messageState

    /** Whether the app is in the foreground, between onStart and onStop. */
    var isForeground = false
        private set

    fun showMessage(message: String) {
        messageState.value = message
    }

    /** Drops the session's token, so the next request or start signs in anew. */
    fun revoke() {
        session.clearTokens()
    }

    fun onStart() {
        isForeground = true
    }

    fun onStop() {
        isForeground = false
    }
}

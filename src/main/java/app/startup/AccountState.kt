package app.startup

import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Whether the share SDK's account session is active: while it is, WeChat share replies go to the
 * share SDK. The client config's umeng_enabled flag resets it at start.
 */
class AccountState {
    private val active = MutableStateFlow(false)
    val state: StateFlow<Boolean> = active

    fun reset() {
        active.value = true
    }

    /** Records an account event, such as a login and its method, in the log. */
    fun logEvent(name: String, params: Map<String, String>) {
        Log.i("account", "$name $params")
    }
}

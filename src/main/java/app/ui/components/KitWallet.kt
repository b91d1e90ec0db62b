/*
 * Kit pieces the wallet pages name: the effect that loads a page again once the device is back
 * online, which the kit has under no other name.
 */
package app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import app.nav.LocalIsOnline

object RefreshIndicator {
    /** Calls [onRetry] each time the network returns after the page saw it gone. */
    @Composable
    fun Effect(onRetry: () -> Unit) {
        val online = LocalIsOnline.current
        val latest by rememberUpdatedState(onRetry)
        val wasOffline = remember { mutableStateOf(false) }
        LaunchedEffect(online) {
            if (!online) wasOffline.value = true else if (wasOffline.value) {
                wasOffline.value = false
                latest()
            }
        }
    }
}

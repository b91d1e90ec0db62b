/*
 * Implements double-press-to-exit on back: the composable registers a back callback that passes a
 * remembered timestamp to handleBackPress, which either records the first press and shows a hint
 * or calls onExit on a quick second press, while pausing the lifecycle clears the timestamp.
 */
package app.ui.components

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect

@Composable
fun ExitBackHandler(
    tab: ContentType,
    enabled: Boolean = true,
    onExit: () -> Unit
) {
    val notifyState = LocalAppMessage.current
    // Keyed on tab and enabled, so switching tab or toggling enabled discards any pending first
    // press.
    val firstBackPressAt = remember(tab, enabled) { mutableStateOf<Long?>(null) }

    LifecycleEventEffect(Lifecycle.Event.ON_PAUSE) { firstBackPressAt.value = null }

    BackHandler(enabled = enabled) {
        handleBackPress(onExit, notifyState, firstBackPressAt)
    }
}

// A second back press within 2 seconds exits; otherwise a hint is shown.
private fun handleBackPress(onExit: () -> Unit, notifyState: NotifyState, state: MutableState<Long?>) {
    val now = SystemClock.elapsedRealtime()
    val prev = state.value
    if (prev != null && now - prev < 2000) {
        state.value = null
        onExit()
    } else {
        state.value = now
        notifyState.show("再按一次返回退出应用")
    }
}

/*
 * Shows the latest income notice in a non-focusable popup pinned to the top center, only while
 * voice is active, the lifecycle is RESUMED and the keyboard is hidden. A SideEffect copies that
 * visibility into a MutableStateFlow after each applied composition. The polling coroutine
 * receives that flow, plus a callback that writes each new message into local state. Changing the
 * session id or session start time recreates both states and restarts polling.
 */
package app.ui.components

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.flow.MutableStateFlow

import app.startup.AppContainer

/**
 * 由 Popup 承载入账通知，并在语音未激活、输入法弹出或非前台时隐藏。
 */
@Composable
fun IncomeNoticeHost(
    container: AppContainer,
    sessionId: String?,
    voiceActive: Boolean
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycleState by lifecycleOwner.lifecycle.currentStateFlow.collectAsState()
    // Reads the bottom IME inset in pixels, and any nonzero value counts as the keyboard showing.
    val imeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    val sessionStartMs by container.storage.sessionStartFlow().collectAsState()

    // 每次合成完成后同步弹窗可见性。
    val popupVisible = remember(sessionId, sessionStartMs) { MutableStateFlow(false) }
    // Keyed on the same inputs as the flow, so a new session starts with no message instead of the
    // previous session's text.
    val message = remember(sessionStartMs, sessionId) { mutableStateOf<String?>(null) }
    SideEffect {
        // Written inside SideEffect so the poller only sees visibility from compositions that were
        // actually applied.
        popupVisible.value = voiceActive &&
            lifecycleState == Lifecycle.State.RESUMED &&
            !imeVisible
    }

    // 拉取入账通知（仅会话存在时）
    LaunchedEffect(sessionId, sessionStartMs) {
        // A null session skips polling, and the key change has already cancelled any earlier poll.
        val id = sessionId ?: return@LaunchedEffect
        container.voiceUpdater.pollIncomeNotices(
            sessionPath = id,
            visible = popupVisible,
            onNotice = { message.value = it }
        )
    }

    // Uses the popup-visibility conditions plus a non-null message: voice active and resumed but
    // with the keyboard open gives false, so nothing is drawn.
    val shouldShow = voiceActive &&
        lifecycleState == Lifecycle.State.RESUMED &&
        !imeVisible &&
        message.value != null

    // Returning early drops the Popup from composition, which removes the window.
    if (!shouldShow) return

    Popup(
        alignment = Alignment.TopCenter,
        properties = PopupProperties(
            focusable = false,
            dismissOnBackPress = false,
            dismissOnClickOutside = false
        )
    ) {
        // orEmpty turns the nullable value into the String the pill needs.
        val text = message.value.orEmpty()
        IncomeNoticePill(
            message = text,
            modifier = Modifier
                .statusBarsPadding()
                .padding(top = 6.dp)
        )
    }
}

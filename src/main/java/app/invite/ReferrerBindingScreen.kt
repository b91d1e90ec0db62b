/*
 * Hosts the referrer-binding card and its confirmation dialog, and turns state flags into
 * navigation callbacks. A remembered boolean shared with the card controls the dialog: the card
 * sets it, and confirm or dismiss clears it.
 */
package app.invite

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import app.ui.components.AppNavBar
import app.ui.components.AppCard
import app.ui.components.ConfirmDialog
import app.ui.components.ScrollColumn

@Composable
fun ReferrerBindingScreen(
    state: ReferrerBindingState,
    onCode: (String) -> Unit,
    onBind: () -> Unit,
    onRetry: () -> Unit,
    onLogout: () -> Unit,
    onComplete: () -> Unit,
    onLoggedOut: () -> Unit,
) {
    BackHandler(enabled = true) {}
    // Keyed on the flag, so the effect restarts only when the flag changes; a recomposition with
    // complete still true does not call onComplete again.
    LaunchedEffect(state.complete) { if (state.complete) onComplete() }
    LaunchedEffect(state.loggedOut) { if (state.loggedOut) onLoggedOut() }
    // Remembered so an open dialog survives recomposition, and passed to the card as MutableState
    // so the card can open it.
    val warningState = remember { mutableStateOf(false) }
    val warning = warningState.value
    Column {
        AppNavBar("绑定推荐人")
        ScrollColumn {
            AppCard {
                ReferrerBindingCardContent(
                    state = state,
                    onCode = onCode,
                    onBind = onBind,
                    onRetry = onRetry,
                    onLogout = onLogout,
                    warningState = warningState,
                )
            }
        }
    }
    if (warning) {
        // Confirm clears the flag before calling onBind, so the dialog closes at once; busy is
        // forwarded while the bind runs.
        ConfirmDialog(
            title = "确认绑定推荐人",
            message = "邀请码 ${state.code}。每个账号仅可绑定一次，确认后不可更换。绑定与奖励资格分别核验。",
            onConfirm = {
                warningState.value = false
                onBind()
            },
            loading = state.busy,
            onDismiss = { warningState.value = false },
            confirmText = "确认绑定",
        )
    }
}

/*
 * Lays out the sign-in screen body inside a column: the rewards calendar first, then the status
 * section, wiring child events back to state the caller owns. Date picks and the rules request are
 * written into the MutableState holders passed in, so the caller sees them when it recomposes.
 */
package app.checkin

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.model.SignInStatus

class SignInScreenContent(
    private val state: SignInState,
    private val onAction: () -> Unit,
    private val selectedDate: MutableState<String?>,
    private val status: SignInStatus,
    private val showRules: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        SignInRewardsContent(
            state = state,
            onSign = onAction,
            onMakeup = { selectedDate.value = it },
        )
        Box(modifier = Modifier.padding(horizontal = 20.dp), contentAlignment = Alignment.TopStart) {
            SignInStatusSection(status = status, onRulesClick = { showRules.value = true })
        }
    }
}

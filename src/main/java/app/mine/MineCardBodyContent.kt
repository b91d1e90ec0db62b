/*
 * Builds the profile card and decides whether it carries an account health panel. The panel lambda
 * is built on each composition from appMe and state, and it is null when there is no user.
 */
package app.mine

import androidx.compose.runtime.Composable
import app.model.AppMe
import app.ui.components.AccountHealthRing

class MineCardBodyContent(
    private val appMe: AppMe?,
    private val state: MineState,
    private val onProfileClick: () -> Unit,
    private val onProfileAction: () -> Unit,
    private val onHealthClick: () -> Unit,
    private val onHealthInfo: () -> Unit,
) {
    @Composable
    fun Content() {
        MineProfileCard(
            appMe = appMe,
            alignTopWithHealthPanel = state.isMeReady,
            onClick = onProfileClick,
            onLoginClick = onProfileAction,
            healthPanel = healthPanel(),
        )
    }

    private fun healthPanel(): (@Composable () -> Unit)? {
        val me = appMe ?: return null
        // The panel exists only when health is visible for this user and state.isMeReady is false.
        // If either check fails, the result is null and MineProfileCard gets no panel.
        if (!me.healthVisible || state.isMeReady) return null
        return {
            AccountHealthRing(
                account = state.health,
                message = state.healthError,
                snapshotObservedAtElapsedMillis = state.healthRequestedAt,
                onDayReset = onHealthClick,
                onRefresh = onHealthInfo,
            )
        }
    }
}

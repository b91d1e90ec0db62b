/*
 * Shows the profile card for the given AppMe, using MineState's isProfileLoaded flag and passing
 * the settings and login callbacks through unchanged.
 */
package app.ui.mine

import androidx.compose.runtime.Composable
import app.model.AppMe

class MineCardContent(
    private val me: AppMe,
    private val state: MineState,
    private val onSettings: () -> Unit,
    private val onLogin: () -> Unit
) {

    @Composable
    fun render() {

        MineProfileCard(
            me = me,
            isLoaded = state.isProfileLoaded,
            onSettings = onSettings,
            onLogin = onLogin
        )

    }
}

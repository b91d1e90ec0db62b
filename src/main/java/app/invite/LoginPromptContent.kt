/*
 * Wraps LoginPromptCard in an AppCard for use as a list item; the card's content lambda supplies
 * the ColumnScope that renderLoginPrompt takes, not the item scope.
 */
package app.invite

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.ui.components.AppCard
import app.ui.theme.AppColors

class LoginPromptContent(
    private val state: InviteState,
    private val colors: AppColors,
    private val onLogin: () -> Unit
) {

    @Composable
    fun renderCard(scope: LazyItemScope) {
        AppCard {
            LoginPromptCard(state, colors, onLogin).renderLoginPrompt(this)
        }
    }

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        renderCard(scope)
    }
}

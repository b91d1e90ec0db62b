/*
 * Renders the item at one index of an untyped list as an invitee card wrapped in AppCard, followed
 * by a spacer, and every card uses the same colors and onClick.
 */
package app.invite

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.model.InviteeDetail
import app.ui.components.AppCard
import app.ui.theme.AppColors
import app.ui.theme.SizeTokens

internal class LazyInviteItems(
    private val items: List<Any?>,
    private val colors: AppColors,
    private val onClick: () -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The cast throws ClassCastException if the entry at this index is not an InviteeDetail.
        val item = items[index] as InviteeDetail
        AppCard(content = {
            with(InviteCardContent(item, colors, onClick)) { render() }
        }, contentPadding = PaddingValues(SizeTokens.s))
        // 卡片之间的间距
        Spacer(Modifier.height(SizeTokens.xs))
    }
}

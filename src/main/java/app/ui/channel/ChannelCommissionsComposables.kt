/*
 * Supplies ready-made list-item bodies for a commissions list: a record icon, an empty-state
 * message and a footer note about the total. Each public lambda is built once, when the object
 * initializes, and passes its LazyItemScope receiver to a nested object's renderItem. Callers
 * therefore hand the same function instance to a lazy list item every time.
 */
package app.ui.channel

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ui.components.AppIcons
import app.ui.components.AppText2
import app.ui.components.EmptyState
import app.ui.components.EmptyState2
import app.ui.components.IconSet
import app.ui.locals.LocalAppTheme
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens
import app.ui.theme.ThemeRadii

object ChannelCommissionsComposables {
    val recordIconItem: @Composable LazyItemScope.() -> Unit = {
        CommissionsRecordIcon.renderItem(this)
    }

    val emptyTextItem: @Composable LazyItemScope.() -> Unit = {
        CommissionsEmptyText.renderItem(this)
    }

    val totalTextItem: @Composable LazyItemScope.() -> Unit = {
        CommissionsTotalText.renderItem(this)
    }

    object CommissionsRecordIcon {
        @Composable
        fun renderItem(scope: LazyItemScope) {
            // Draws the icon on its own, with no title or subtitle; the empty-state text is a
            // separate item.
            EmptyState(icon = IconSet.Record)
        }
    }

    object CommissionsEmptyText {
        @Composable
        fun renderItem(scope: LazyItemScope) {
            EmptyState2(
                title = "暂无返佣记录",
                subtitle = "符合条件的返佣将在这里展示",
                icon = AppIcons.emptyState()
            )
        }
    }

    object CommissionsTotalText {
        @Composable
        fun renderItem(scope: LazyItemScope) {
            // Corner size follows the current app theme read from LocalAppTheme, so a theme change
            // also changes the footer's rounding.
            val radius = ThemeRadii.radiusFor(LocalAppTheme.current)
            // Top corners are square and bottom corners use the theme radius, so the card
            // background closes off at this footer instead of forming a standalone rounded block.
            AppText2(
                text = "合计仅含已发金额，以实际账本为准",
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        color = AppTheme.colors.cardBackground(),
                        shape = RoundedCornerShape(
                            topStart = 0.dp,
                            topEnd = 0.dp,
                            bottomEnd = radius,
                            bottomStart = radius
                        )
                    )
                    .padding(SizeTokens.spaceS),
                color = AppTheme.colors.textTertiary(),
                style = AppTheme.type.caption()
            )
        }
    }
}

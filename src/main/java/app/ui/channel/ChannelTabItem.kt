/*
 * Draws a two-tab switcher row in a lazy list that chooses between a team view and a commission
 * view. Content builds the captions, reads state.showCommissions to decide which tab is
 * highlighted, and sends each tab's click to onSelect as false or true. Tab keeps no state of its
 * own: it takes selection and enablement from its caller, exposes them through semantics and
 * clickable, and draws a coloured label over a short underline. A new selection appears only after
 * the caller updates state and recomposes.
 */
package app.ui.channel

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import app.ui.components.AppText
import app.ui.components.clickable
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens

/**
 * Holds the two fixed tab captions so Content can pass them by name.
 */
private data class ChannelTabUi(
    val teamLabel: String,
    val commissionLabel: String,
)

/**
 * The single enabled flag is applied to both tabs at once, so the whole switcher is either
 * tappable or not.
 */
class ChannelTabItem(
    private val state: ChannelState,
    private val enabled: Boolean,
    private val onSelect: (Boolean) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        val ui = ChannelTabUi(
            teamLabel = "团队结构",
            commissionLabel = "我的返佣",
        )

        // false selects the team view, true the commission view
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = AppTheme.dimens.cardMinHeight),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Both tabs get weight(1f), so they split the row width evenly whatever their label
            // lengths. The explicit comparisons with false and true mean that a null
            // showCommissions, if its type allows one, marks neither tab.
            Tab(
                label = ui.teamLabel,
                selected = state.showCommissions == false,
                enabled = enabled,
                modifier = Modifier.weight(1f),
            ) { onSelect(false) }
            Tab(
                label = ui.commissionLabel,
                selected = state.showCommissions == true,
                enabled = enabled,
                modifier = Modifier.weight(1f),
            ) { onSelect(true) }
        }
    }

    @Composable
    private fun Tab(
        label: String,
        selected: Boolean,
        enabled: Boolean,
        modifier: Modifier,
        onClick: () -> Unit,
    ) {
        // The selected flag goes into semantics next to the Tab role from clickable, so
        // accessibility services can announce which tab is current.
        Column(
            modifier = modifier
                .semantics(mergeDescendants = false) {
                    this.selected = selected
                }
                .clickable(
                    enabled = enabled,
                    role = Role.Tab,
                    onClick = onClick,
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            val labelStyle = AppTheme.type.labelMedium
            // The selected tab uses the primary text colour and the other uses the secondary
            // colour, so only the colour shows which tab is active.
            val labelColor = if (selected) AppTheme.colors.textPrimary else AppTheme.colors.textSecondary
            Box(
                modifier = Modifier.heightIn(min = SizeTokens.instance.minimumTouchSize),
                contentAlignment = Alignment.Center,
            ) {
                AppText(
                    text = label,
                    color = labelColor,
                    style = labelStyle,
                )
            }
            // The underline keeps its 28 by 3 dp size even when unselected and is only painted
            // transparent, so the tabs do not change height when the selection moves.
            Box(
                modifier = Modifier
                    .width(28.dp)
                    .height(3.dp)
                    .background(if (selected) AppTheme.colors.accent else Color.Transparent),
            )
        }
    }
}

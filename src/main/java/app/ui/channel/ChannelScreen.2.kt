/*
 * Draws one row of a channel tree and forwards expansion changes to AgentViewModel. ChannelTreeRow
 * holds no state of its own: the caller passes in expansion, selection and the callbacks, and the
 * toggle box and the row body are separate click targets. The three top-level functions change
 * only the view model's expansion flags, for all branches or for one channel id.
 */
package app.ui.channel

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.components.Avatar
import app.ui.components.AppIcons
import app.ui.components.ConfiguredIcon
import app.ui.components.clickable
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens
import app.ui.components.AppText
import app.ui.channel.drawTreeGuides as drawGridLines

// One entry of the channel tree: an optional expand/collapse toggle followed by the
// clickable avatar, title, subtitle and meta text.
@Composable
internal fun ChannelTreeRow(
    title: String,
    subtitle: String,
    meta: String,
    letter: String,
    depth: Int,
    expanded: Boolean? = null,
    selected: Boolean = false,
    onToggle: (() -> Unit)? = null,
    onClick: (() -> Unit)? = null,
    enabled: Boolean = true,
    testTag: String = ""
) {
    val colors = AppTheme.colors
    val sizes = SizeTokens
    // The tree-line colour is read once here and captured by the drawBehind lambda.
    val grid = colors.treeLine
    // Start padding grows with depth, plus 12dp for any nested row: depth 0 gives 0dp, depth 1
    // gives 26dp and depth 2 gives 40dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (selected) colors.rowSelected else colors.rowBackground)
            .drawBehind { drawGridLines(depth, grid) }
            .padding(start = (14 * depth + if (depth > 0) 12 else 0).dp, end = sizes.spaceS)
            .heightIn(min = 52.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // A null expanded means the row has no children, so no toggle is drawn.
        if (expanded != null) {
            // The toggle stays visible without onToggle, but it only takes clicks when enabled is
            // true and a callback exists.
            Box(
                modifier = Modifier
                    .size(sizes.minimumTouchSize)
                    .testTag("channel-toggle-$testTag")
                    .clickable(enabled = enabled && onToggle != null, onClick = { onToggle?.invoke() }),
                contentAlignment = Alignment.Center
            ) {
                // The chevron points down when expanded and is turned -90 degrees when collapsed,
                // and its description puts a collapse or expand word before the title.
                ConfiguredIcon(
                    imageVector = AppIcons.Chevron,
                    contentDescription = if (expanded) "收起$title" else "展开$title",
                    modifier = Modifier
                        .size(16.dp)
                        .rotate(if (expanded) 0f else -90f),
                    tint = AppTheme.colors.textSecondary
                )
            }
        } else if (!selected) {
            // This 36dp spacer keeps leaf rows aligned with rows that have toggles, but it is left
            // out when the row is selected.
            Box(modifier = Modifier.width(36.dp))
        }
        // Weight 1 lets the body take the width left after the toggle, and its click is separate
        // from the toggle's.
        Row(
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 52.dp)
                .testTag(testTag)
                .clickable(enabled = enabled && onClick != null, onClick = { onClick?.invoke() })
                .padding(vertical = sizes.spaceXxxs),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(sizes.spaceXs)
        ) {
            Avatar(letter, 30.dp)
            Column(modifier = Modifier.weight(1f)) {
                // A selected row adds a marker after the title.
                AppText(
                    "$title${if (selected) " 我" else ""}",
                    color = AppTheme.colors.textPrimary,
                    fontWeight = FontWeight.SemiBold,
                    style = AppTheme.typography.body.copy(fontSize = 12.sp, lineHeight = 19.sp)
                )
                AppText(
                    subtitle,
                    color = AppTheme.colors.textSecondary,
                    style = AppTheme.typography.caption.copy(fontSize = 10.sp, lineHeight = 16.sp)
                )
            }
            // The meta text sits at the trailing edge because the Column before it takes all the
            // remaining weight.
            AppText(
                meta,
                color = AppTheme.colors.textSecondary,
                style = AppTheme.typography.caption.copy(fontSize = 10.sp)
            )
        }
    }
}


/**
 * Sets the view model's branch expanded flag to v.
 */
fun setExpanded(viewModel: AgentViewModel, v: Boolean) { viewModel.setBranchesExpanded(branchExpanded = v) }


/**
 * Always expands the channel with id it, whatever its current state.
 */
fun expandBranch(viewModel: AgentViewModel, it: String) { viewModel.setChannelExpanded(it, true) }


fun syncItemCount(viewModel: AgentViewModel, it: String) {
    // A channel with no branch entry counts as page 0.
    val branch = viewModel.state.channelBranches[it]
    // Expanded only when page is above zero: page 2 expands the channel, and page 0 or a missing
    // branch collapses it.
    viewModel.setChannelExpanded(it, (branch?.page ?: 0) > 0)
}

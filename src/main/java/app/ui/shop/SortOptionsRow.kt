/*
 * Draws a horizontally scrollable row of sort labels from shopSortOptions and highlights the one
 * whose position equals state.selectedIndex. A tap passes that position to onSelect. The row keeps
 * no selection of its own, so the highlight moves only after the caller updates state and the row
 * recomposes.
 */
package app.ui.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.ui.theme.AppColors
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens
import app.ui.components.AppText2
import app.ui.components.invoke
import app.ui.components.clickable
import app.ui.shop.ShopViewState

class SortOptionsRow(
    private val state: ShopViewState,
    private val onSelect: (Int) -> Unit,
    private val colors: AppColors,
) {
    @Composable
    fun LazyItemScope.SortRowItem() {
        // horizontalScroll lets labels run past the screen width instead of wrapping.
        // selectableGroup, with each item's selected semantics, presents the labels to
        // accessibility services as one single-choice group.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .selectableGroup()
                .testTag("shop-sort"),
            horizontalArrangement = Arrangement.spacedBy(SizeTokens.instance.spaceXxs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Labels match the selection by list position, so reordering shopSortOptions changes
            // which label a stored selectedIndex points at; an out-of-range index highlights
            // nothing.
            shopSortOptions().forEachIndexed { index, label ->
                val activeIndex = state.selectedIndex == index
                // The outer box enforces the minimum touch target and carries the radio-button
                // role, so taps anywhere in that area select the entry.
                Box(
                    modifier = Modifier
                        .defaultMinSize(SizeTokens.instance.minTouchTarget, SizeTokens.instance.minTouchTarget)
                        .semantics { selected = activeIndex }
                        .clickable(role = Role.RadioButton, onClick = { invokeSelect(onSelect, index) }),
                    contentAlignment = Alignment.Center,
                ) {
                    Box(
                        modifier = Modifier.padding(horizontal = SizeTokens.instance.spaceS),
                        contentAlignment = Alignment.Center,
                    ) {
                        // A single line is allowed, so long labels are cut rather than growing the
                        // row; the active label is bold and primary-colored.
                        AppText2(
                            text = label,
                            color = if (activeIndex) colors.primary else colors.onSurface,
                            maxLines = 1,
                            style = AppTheme.instance.type.body.copy(
                                fontWeight = if (activeIndex) FontWeight.Bold else FontWeight.Medium,
                            ),
                        )
                    }
                    // The underline appears only under the active entry, pinned bottom-center with
                    // fixed width, 3 dp height and rounded corners.
                    if (activeIndex) {
                        Box(
                            modifier = Modifier
                                .align(Alignment.BottomCenter)
                                .padding(bottom = SizeTokens.instance.spaceXxs)
                                .width(SizeTokens.instance.indicatorWidth)
                                .height(AccentUnderlineHeight)
                                .background(
                                    colors.primary,
                                    RoundedCornerShape(SizeTokens.instance.pillRadius),
                                ),
                        )
                    }
                }
            }
        }
    }

    private companion object {
        val AccentUnderlineHeight = 3.dp
    }

    /**
     * Forwards the tapped position unchanged; for example, tapping the third label calls
     * onSelect(2).
     */
    private fun invokeSelect(
        onSelect: (Int) -> Unit,
        index: Int,
    ) {
        onSelect(index)
    }
}

/*
 * Compose chips and selectors that read colors, sizes and typography from AppTheme and SizeTokens,
 * and pass a ButtonTokens value from buttonTokens to withButtonTokens and AppText. FilterPill is
 * the shared pill. FilterRow builds on it: it pins the first option as a fixed pill, puts the rest
 * in a horizontally scrolling LazyRow, and keeps the scroll position in step with the selection.
 * SegmentedControl draws equal-width tabs over a rounded track, and PinnedTag is a fixed gold
 * label. StateChip picks colors by AppColorRole and writes status backgrounds into the token JSON.
 * Every selector here is stateless: the caller owns the selected index and updates it from the
 * callbacks.
 */
package app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens

import kotlinx.coroutines.launch

import org.json.JSONObject

@Composable
fun FilterPill(
    text: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val colors = AppTheme.colors
    // The selected state is passed as a token state so the tag styling can differ for selected
    // pills; unselected pills pass no states at all.
    val pillStyle = buttonTokens(
        "tag",
        variant = "filter",
        states = if (selected) listOf("selected") else emptyList(),
    )
    val pillShape = RoundedCornerShape(styleDimension("tag_radius").dp)
    // The minimum height and minimum width both use buttonHeight, so even a one-letter label gets
    // a tap target at least as wide as it is tall.
    Box(
        modifier = withButtonTokens(
            modifier
                .clickable(onClick = onClick)
                .heightIn(min = SizeTokens.buttonHeight)
                .defaultMinSize(minWidth = SizeTokens.buttonHeight)
                .padding(vertical = SizeTokens.spaceXs)
                .semantics {
                    // Selection and the button role are exposed to accessibility services, since
                    // otherwise only the color shows which pill is chosen.
                    this.selected = selected
                    role = Role.Button
                }
                .heightIn(min = SizeTokens.spaceXxs),
            pillStyle,
        ),
        contentAlignment = Alignment.Center,
    ) {
        // Labels stay on one line and end in an ellipsis, which is what lets FilterRow cap pill
        // width without wrapping.
        AppText(
            text,
            color = if (selected) colors.brandText else colors.mutedText,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = AppTheme.type.labelLarge,
            tokens = pillStyle,
        )
    }
}

@Composable
fun FilterRow(
    options: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    visibleIndices: List<Int> = options.indices.toList(),
) {
    // The first option is always shown as a fixed pill, so it is left out of the scrolling list.
    val visible = visibleIndices.filter { it in options.indices && it > 0 }.distinct()
    // Out-of-range and duplicate indices are dropped; duplicates must go because each index
    // becomes a LazyRow key. For example, four options with visibleIndices [0, 2, 2, 5, 1] give
    // [2, 1]. When nothing is left, the whole row, fixed first pill included, is not drawn, so
    // options is never empty when options.first() runs below.
    if (visible.isEmpty()) return
    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    // Re-runs whenever the selection, the visible list or the screen width changes, so rotating or
    // resizing re-checks that the selected pill is on screen.
    LaunchedEffect(selectedIndex, visible, LocalConfiguration.current.screenWidthDp) {
        // Positions in visible are the LazyRow item indices: with visible [2, 1] and selectedIndex
        // 1 this gives 1. It is -1 when the selected option is not listed, and then nothing
        // scrolls.
        val selectedVisibleIndex = visible.indexOf(selectedIndex)
        when {
            // Selecting the fixed first pill returns the list to its start.
            selectedIndex == 0 -> listState.scrollToItem(0)
            selectedVisibleIndex < 0 -> Unit
            else -> {
                val layoutInfo = listState.layoutInfo
                val selectedItem = layoutInfo.visibleItemsInfo
                    .firstOrNull { item -> item.index == selectedVisibleIndex }
                // The item counts as shown only if it is laid out and both of its edges lie inside
                // the viewport, so a partly clipped pill also triggers a scroll, which brings it
                // to the start of the row.
                val isInViewport = selectedItem != null &&
                    selectedItem.offset >= layoutInfo.viewportStartOffset &&
                    selectedItem.offset + selectedItem.size <= layoutInfo.viewportEndOffset
                if (!isInViewport) listState.scrollToItem(selectedVisibleIndex)
            }
        }
    }
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // As well as reporting index 0, the fixed pill scrolls the list back to the start itself.
        FilterPill(
            text = options.first(),
            selected = selectedIndex == 0,
            onClick = {
                onSelect(0)
                coroutineScope.launch { listState.scrollToItem(0) }
            },
        )
        // The LazyRow gets all the width left after the fixed pill. That width, read here, caps
        // each pill, so one long label ellipsizes instead of growing past the viewport.
        BoxWithConstraints(modifier = Modifier.weight(1f)) {
            val maxPillWidth = maxWidth
            LazyRow(
                state = listState,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Items are keyed by option index rather than position, so pills keep their
                // identity when visibleIndices changes order or membership.
                itemsIndexed(
                    items = visible,
                    key = { _, optionIndex -> optionIndex },
                ) { _, optionIndex ->
                    FilterPill(
                        text = options[optionIndex],
                        selected = optionIndex == selectedIndex,
                        modifier = Modifier.widthIn(max = maxPillWidth),
                        onClick = { onSelect(optionIndex) },
                    )
                }
            }
        }
    }
}

/** Small marker shown on pinned (置顶) items. */
@Composable
fun PinnedTag() {
    val tagStyle = buttonTokens("tag")
    val colors = AppTheme.colors
    val tagShape = RoundedCornerShape(styleDimension("tag_radius").dp)
    // A gold tag at least 18 dp tall, with the tag_radius corners from the theme dimensions; its
    // label is fixed text in bold labelSmall.
    Box(
        modifier = Modifier
            .heightIn(min = 18.dp)
            .background(colors.gold, tagShape)
            .padding(horizontal = SizeTokens.borderWidth, vertical = 1.dp),
        contentAlignment = Alignment.Center,
    ) {
        AppText(
            "置顶",
            color = colors.goldText,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = AppTheme.type.labelSmall.copy(fontWeight = FontWeight.Bold),
            tokens = tagStyle,
        )
    }
}

/**
 * Segmented switch: a rounded track with a highlighted indicator behind the selected option,
 * whose label is drawn bold.
 */
@Composable
fun SegmentedControl(
    options: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    // The outer box is at least buttonHeight tall. The track behind the row fills it, with a
    // trackInset gap above and below.
    Box(
        modifier = modifier.heightIn(min = SizeTokens.buttonHeight),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .matchParentSize()
                .padding(vertical = SizeTokens.trackInset)
                .background(colors.segmentTrack, RoundedCornerShape(SizeTokens.pillRadius)),
        )
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Every option gets weight 1, so all segments share the width equally whatever their
            // label length. A selectedIndex outside options leaves no segment active.
            options.forEachIndexed { index, label ->
                val active = index == selectedIndex
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = SizeTokens.buttonHeight)
                        .semantics {
                            selected = active
                            role = Role.Tab
                        }
                        .clickable(role = Role.Tab) { onSelect(index) },
                    contentAlignment = Alignment.Center,
                ) {
                    // This inner box is the indicator: it fills the segment less 2 dp per side and
                    // is at least spaceXxs tall. Only the active segment gets the segmentActive
                    // background.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 2.dp)
                            .heightIn(min = SizeTokens.spaceXxs)
                            .background(if (active) colors.segmentActive else Color.Transparent, RoundedCornerShape(SizeTokens.spaceXs))
                            .padding(horizontal = SizeTokens.borderWidth),
                        contentAlignment = Alignment.Center,
                    ) {
                        AppText(
                            label,
                            color = if (active) colors.segmentActiveText else colors.lineText,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = AppTheme.type.bodyMedium.copy(fontWeight = if (active) FontWeight.Bold else FontWeight.Normal),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Status label colored by its role. For the status roles the chosen background is written
 * into the chip's tokens.
 */
@Composable
fun StateChip(
    text: String,
    role: AppColorRole = AppColorRole.Brand,
    modifier: Modifier = Modifier,
    outlined: Boolean = false,
    solid: Boolean = false,
    buttonId: String = "tag",
) {
    val c = AppTheme.colors
    // Only Line and Brand get a named token variant, and solid switches Brand to solid_brand; the
    // other roles get no named variant.
    val variant = when {
        role == AppColorRole.Line -> "line"
        role == AppColorRole.Brand && solid -> "solid_brand"
        role == AppColorRole.Brand -> "brand"
        else -> ""
    }
    val theme = buttonTokens("tag", buttonId, variant)
    // Background and text colors are chosen per role; solid only affects Brand and outlined only
    // affects Gold.
    val bg = when (role) {
        AppColorRole.Brand -> if (solid) c.brandSolid else c.brandSoft
        AppColorRole.Success -> c.successBackground
        AppColorRole.Warn -> c.warnBackground
        AppColorRole.Danger -> c.dangerBackground
        AppColorRole.Muted -> c.muted
        AppColorRole.Gold -> if (outlined) c.goldOutline else c.goldBackground
        AppColorRole.Line -> Color.Transparent
    }
    val fg = when (role) {
        AppColorRole.Brand -> if (solid) c.brandSolidText else c.brandText
        AppColorRole.Success -> c.successText
        AppColorRole.Warn -> c.warnText
        AppColorRole.Danger -> c.dangerText
        AppColorRole.Muted -> c.mutedText
        AppColorRole.Gold -> if (outlined) c.goldOutlineText else c.goldText
        AppColorRole.Line -> c.lineText
    }
    // For Success, Warn, Danger and Gold, the background entry of the token JSON is set from bg.
    // The ARGB value is masked to its RGB bytes for the hex color, and alpha goes to opacity. So
    // opaque 0xFF336699 becomes color #336699 with kind solid and opacity 1.0, while an alpha of
    // zero gives kind transparent.
    val statusRoles = listOf(AppColorRole.Success, AppColorRole.Warn, AppColorRole.Danger, AppColorRole.Gold)
    val roleTheme = if (role in statusRoles) ButtonTokens(
        theme.json().put(
            "background",
            JSONObject()
                .put("kind", if (bg.alpha == 0f) "transparent" else "solid")
                .put("color", "#%06X".format(bg.toArgb() and 0xFFFFFF))
                .put("opacity", bg.alpha),
        ),
    ) else theme
    // defaultMinSize keeps the chip at least 22 dp tall unless the caller's modifier sets a size.
    Box(
        modifier = withButtonTokens(
            modifier.defaultMinSize(minHeight = 22.dp),
            roleTheme,
        ),
        contentAlignment = Alignment.Center,
    ) {
        // Status roles always use fg. Other roles take the token text.color when the tokens have a
        // color entry, and fall back to fg otherwise. The text style and tokens come from the
        // unmodified theme, even when roleTheme was built.
        AppText(
            text,
            color = if (role !in statusRoles && theme.has("color")) theme.color("text.color") else fg,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = theme.textStyle(AppTheme.type.labelMedium),
            tokens = theme,
        )
    }
}

/*
 * Renders a clickable card that summarises daily sign-in state. The card has a left column of
 * fixed texts plus either a grid of progress dots or an unavailable message, and a right-hand
 * status label with a chevron. The composable derives all text and counts from DiscoverState once,
 * then passes the total and the clamped completed count to drawProgressDots inside a Canvas sized
 * from the same dot constants. Child texts clear their own semantics, so one description from
 * signInContentDescription, set on the card modifier, is what screen readers get. A click anywhere
 * on the card calls onOpenSignIn.
 */
package app.ui.discover

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.discover.DiscoverState
import app.theme.AppDimens
import app.theme.resolvedTextStyle
import app.ui.theme.AppTheme
import app.ui.theme.fixedLineHeight as textLineHeight
import app.ui.components.AppCard
import app.ui.components.AppIcons
import app.ui.components.ConfiguredIcon
import app.ui.components.AppText
import app.ui.components.componentStyle

/**
 * Diameter of each progress dot. Both the Canvas sizing and drawProgressDots use it, so they stay
 * consistent.
 */
private val dotSize = 6.dp

/**
 * Gap between neighbouring dots, used both horizontally and vertically.
 */
private val dotSpacing = 10.dp

@Composable
fun DiscoverSignInRow(
    state: DiscoverState,
    onOpenSignIn: () -> Unit,
) {
    // Reads the theme so this row recomposes when it changes.
    AppTheme.colors
    val cardTokens = componentStyle("card")
    val textColor = cardTokens.color("text.color")
    val contentGap = cardTokens.number("layout.content_gap").dp

    // Dots are shown only when the user is logged in and rewards exist. This also makes totalDays
    // at least 1 in the dots branch, so columns is never zero in the division below.
    val hasSigninDays = state.isLoggedIn && state.rewards.isNotEmpty()
    val totalDays = state.rewards.size
    // Clamps the streak to the reward slots: streakDays 9 with 7 rewards gives 7, a negative
    // streak gives 0, and with no rewards the range is 0..0.
    val completedDays = state.streakDays.coerceIn(0, totalDays)
    // Being logged out is checked first, so isSignedToday is ignored while logged out.
    val statusText = when {
        !state.isLoggedIn -> "查看签到"
        state.isSignedToday -> "已签到"
        else -> "去签到"
    }
    // The summary shows the raw streakDays but the fraction uses the clamped count, so 9 days with
    // 7 rewards shows 9 days and 7/7.
    val valueText = when {
        hasSigninDays -> "连续签到${state.streakDays}天，已完成$completedDays/${totalDays}档"
        state.isLoading -> "正在加载签到信息"
        else -> "签到状态暂不可用 · 查看签到"
    }
    // This one string becomes the card's entire spoken description.
    val rowDescription = signInContentDescription(valueText, statusText)

    val rowModifier = Modifier
        .testTag("discover-signin-row")
        .semantics(mergeDescendants = true) {
            contentDescription = rowDescription
        }

    AppCard(
        onClick = onOpenSignIn,
        modifier = rowModifier,
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
        content = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(AppDimens.itemSpacing),
            ) {
                // weight(1f) gives the text column all the width left after the status block.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(contentGap),
                    horizontalAlignment = Alignment.Start,
                ) {
                    AppText(
                        text = "每日签到",
                        color = textColor,
                        style = resolvedTextStyle(AppTheme.typography.caption).copy(
                            fontSize = 10.sp,
                            lineHeight = 20.sp,
                        ),
                        modifier = Modifier
                            .textLineHeight(20.sp)
                            .clearAndSetSemantics {},
                    )
                    AppText(
                        text = "签到，记录每一天",
                        color = textColor,
                        style = resolvedTextStyle(AppTheme.typography.title).copy(
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 20.sp,
                        ),
                        modifier = Modifier
                            .textLineHeight(20.sp)
                            .testTag("discover-signin-title")
                            .clearAndSetSemantics {},
                    )
                    if (hasSigninDays) {
                        // Caps each row at seven dots and uses ceiling division for the row count:
                        // 10 rewards give columns 7 and rows (10 + 6) / 7 = 2.
                        val columns = minOf(totalDays, 7)
                        val rows = (totalDays + columns - 1) / columns
                        // The size exactly fits the grid. Seven columns give a width of 7*6 + 6*10
                        // = 102 dp, and two rows give a height of 2*6 + 1*10 = 22 dp. The last row
                        // may be partly empty.
                        Canvas(
                            modifier = Modifier
                                .padding(top = 4.dp)
                                .size(
                                    width = dotSize * columns + dotSpacing * (columns - 1),
                                    height = dotSize * rows + dotSpacing * (rows - 1),
                                )
                                .testTag("discover-signin-progress"),
                        ) {
                            drawProgressDots(
                                totalDays = totalDays,
                                columns = columns,
                                completedDays = completedDays,
                                color = textColor,
                            )
                        }
                    } else {
                        // Shown whenever dots are not, including while isLoading is true.
                        AppText(
                            text = "签到状态暂不可用",
                            color = textColor,
                            style = resolvedTextStyle(AppTheme.typography.caption),
                            modifier = Modifier
                                .textLineHeight(AppTheme.typography.caption.lineHeight)
                                .testTag("discover-signin-unavailable")
                                .clearAndSetSemantics {},
                        )
                    }
                }
                Box(
                    contentAlignment = Alignment.CenterEnd,
                    modifier = Modifier,
                ) {
                    // The status text and chevron are hidden from accessibility because statusText
                    // already ends rowDescription.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(AppDimens.iconSpacing),
                        modifier = Modifier.clearAndSetSemantics {},
                    ) {
                        AppText(
                            text = statusText,
                            color = textColor,
                            style = resolvedTextStyle(AppTheme.typography.label).copy(
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                                lineHeight = 20.sp,
                            ),
                        )
                        ConfiguredIcon(
                            imageVector = AppIcons.ChevronRight,
                            modifier = Modifier.size(14.dp),
                            contentDescription = null,
                            tint = textColor,
                        )
                    }
                }
            }
        },
    )
}

/**
 * Places the value and status texts between a fixed leading and trailing phrase, separated by
 * full-width commas.
 */
private fun signInContentDescription(
    valueText: String,
    statusText: String,
): String = "每日签到，$valueText，$statusText，查看签到详情"

/**
 * Lays out dots row-major from the canvas's top-left corner. The first completedDays dots are
 * filled and the rest are drawn as rings.
 */
private fun DrawScope.drawProgressDots(
    totalDays: Int,
    columns: Int,
    completedDays: Int,
    color: Color,
) {
    val dotSizePx = dotSize.toPx()
    val gapPx = dotSpacing.toPx()
    // Distance between the centres of adjacent dots on either axis.
    val stride = dotSizePx + gapPx

    for (index in 0 until totalDays) {
        // With 7 columns, index 8 falls at row 1, column 1, so its centre x is 1*16 dp + 3 dp = 19
        // dp, converted to px.
        val row = index / columns
        val column = index % columns
        val center = Offset(
            x = column * stride + dotSizePx / 2f,
            y = row * stride + dotSizePx / 2f,
        )
        if (index < completedDays) {
            drawCircle(color = color, radius = dotSizePx / 2f, center = center)
        } else {
            // The radius shrinks by half the 1 dp stroke width, so the ring's outer edge lines up
            // with a filled dot's edge and stays inside the canvas.
            drawCircle(
                color = color,
                radius = dotSizePx / 2f - 0.5.dp.toPx(),
                center = center,
                style = Stroke(width = 1.dp.toPx()),
            )
        }
    }
}

/*
 * Renders a paged list's footer and requests the next page once the footer nears the screen. A
 * layout callback compares the footer's window position with the host view's height plus a 120dp
 * prefetch margin, and stores the result in a visibility state. An effect keyed on that state and
 * the paging inputs calls the latest onLoadMore only when all conditions allow it. The body shows
 * an error row with a retry button, a spinner, or an end-of-list note, in that priority.
 */
package app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens

@Composable
fun PaginationFooter(
    hasMore: Boolean,
    isLoading: Boolean,
    errorMessage: String? = null,
    requestKey: Any,
    onLoadMore: () -> Unit,
    modifier: Modifier = Modifier,
    canRetry: Boolean = true,
) {
    // The host view's height serves as the bottom edge of the visible area.
    val context = LocalView.current
    // At density 3 this is 360px, so loading starts while the footer is still that far below the
    // bottom edge.
    val prefetchPx = with(LocalDensity.current) { 120.dp.toPx() }
    // Written from the layout callback; because it is an effect key, a change restarts the effect.
    val visible = remember { mutableStateOf(false) }
    // Lets the effect call the newest lambda without restarting each time the caller passes a new
    // instance.
    val currentOnLoadMore = rememberUpdatedState(onLoadMore)

    // requestKey lets the caller force another check after a page lands, even if the other keys
    // end up unchanged.
    LaunchedEffect(visible.value, hasMore, isLoading, errorMessage, requestKey, canRetry) {
        // While an error is shown nothing loads automatically; only the retry button calls
        // onLoadMore.
        if (visible.value && hasMore && !isLoading && errorMessage == null && canRetry) {
            currentOnLoadMore.value()
        }
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = SizeTokens.minimumTouchSize)
            .onGloballyPositioned { coordinates ->
                val position = coordinates.positionInWindow()
                val top = position.y
                val height = coordinates.size.height
                // Example: view height 2000, margin 360; top 2300 is visible, top 2400 is not, and
                // a footer wholly above the window is not.
                visible.value = top <= context.height + prefetchPx && top + height >= 0f
            },
        contentAlignment = Alignment.Center,
    ) {
        // With more data and no load running, no branch matches and the empty box keeps its
        // minimum height so it can still be measured.
        when {
            errorMessage != null -> {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(SizeTokens.spaceS),
                ) {
                    AppText(
                        text = errorMessage,
                        color = AppTheme.colors.textSecondary,
                        modifier = Modifier.weight(1f),
                        style = AppTheme.type.body,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Calls onLoadMore directly, bypassing the effect's checks.
                    AppButton(
                        text = "重试加载",
                        onClick = onLoadMore,
                        style = ButtonStyle.Text,
                        size = ButtonSize.Sm,
                        enabled = !isLoading && canRetry,
                    )
                }
            }
            isLoading -> {
                CircularProgressIndicator(
                    color = AppTheme.colors.primary,
                    modifier = Modifier.semantics { contentDescription = "正在加载" },
                )
            }
            !hasMore -> {
                AppText(
                    text = "已经到底了",
                    color = AppTheme.colors.textSecondary,
                    style = AppTheme.type.body,
                )
            }
        }
    }
}

/*
 * Kit pieces the invite pages call under names the kit has nowhere else: a progress bar, a
 * label-value row, a section header with an action, and an effect that runs on the container's
 * refresh events.
 */
package app.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.ui.LocalAppTheme
import app.ui.theme.AppTheme

@Composable
fun AppProgressBar(value: Float, modifier: Modifier = Modifier) {
    LinearProgressIndicator(progress = { value }, modifier = modifier.fillMaxWidth(), color = AppTheme.colors.brand)
}

@Composable
fun KeyValueRow(key: String, value: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        AppText(key, color = AppTheme.colors.textSecondary, style = AppTheme.type.bodyS, modifier = Modifier.weight(1f))
        AppText(value, color = AppTheme.colors.textPrimary, style = AppTheme.type.body)
    }
}

@Composable
fun sectionHeader(title: String, desc: String, action: () -> Unit) = SectionHeader(title, subtitle = desc, moreText = "查看全部", onClick = action)

/** Runs [block] each time the container asks its screens to reload (a finished unlock, a credit). */
@Composable
fun CallbackEffect(block: () -> Unit) {
    val events = LocalAppTheme.current.refreshEvents
    val latest by rememberUpdatedState(block)
    LaunchedEffect(events) { events.collect { latest() } }
}

/** The footer under the names the invite list passes. */
@Composable
fun PaginationFooter(hasMore: Boolean, isLoadingMore: Boolean, moreError: String?, page: Int, onRetry: () -> Unit, isSuccess: Boolean) =
    PaginationFooter(hasMore = hasMore, isLoading = isLoadingMore, errorMessage = moreError, requestKey = page, onLoadMore = onRetry, canRetry = isSuccess)

/*
 * Kit pieces the invite pages call under names the kit has nowhere else: a progress bar, a
 * label-value row, a section header with an action, an effect that runs on the container's
 * refresh events, and the footer, empty state, avatar and list row under the names the invite pages
 * call.
 */
package app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.unit.Dp
import app.ui.theme.SizeTokens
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

/** The invite progress footer under its names. */
@Composable
fun PaginationFooter(hasMore: Boolean, page: Int, loadingMore: Boolean, moreError: String?, onLoadMore: () -> Unit, enabled: Boolean) =
    PaginationFooter(hasMore = hasMore, isLoading = loadingMore, errorMessage = moreError, requestKey = page, onLoadMore = onLoadMore, canRetry = enabled)

/** A loading placeholder that shows only its icon. */
@Composable
fun EmptyState(icon: ImageVector) = EmptyState(icon = icon, title = null)

/** The empty state called through its object name. */
@Composable
operator fun EmptyState2.invoke(title: String, icon: ImageVector, actionLabel: String, onAction: () -> Unit, description: String) =
    EmptyState(title = title, icon = icon, actionLabel = actionLabel, onAction = onAction, description = description)

/** The app's amount font on a style, under the name the reward prompt calls. */
object TextStyles {
    @Composable
    fun applyAppFont(style: TextStyle): TextStyle = amountStyle(style)
}

/** An amount's style: the given size in the weight of the theme's amount role. */
@Composable
fun amountStyle(style: TextStyle): TextStyle = style.copy(fontWeight = AppTheme.type.amount.fontWeight)

@Composable
fun Gap(size: Dp) = Spacer(Modifier.height(size))

@Composable
fun Avatar(url: String?, size: Dp) = AvatarView(url, size)

/** A list row with a leading view and its title. */
@Composable
fun IconListItem(title: String?, contentDescription: String?, compact: Boolean, showDivider: Boolean, testTag: String?, leading: @Composable () -> Unit) {
    Row(
        Modifier.fillMaxWidth().then(if (testTag != null) Modifier.testTag(testTag) else Modifier).semantics { if (contentDescription != null) this.contentDescription = contentDescription },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(if (compact) SizeTokens.spaceXs else SizeTokens.spaceS),
    ) {
        leading()
        AppText(title.orEmpty(), color = AppTheme.colors.textPrimary, style = AppTheme.type.title)
    }
    if (showDivider) DividerHelper()
}

/** A label and its value; a code is shown in monospace. */
@Composable
fun LabeledValue(label: String, value: String, monospace: Boolean = false) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        AppText(label, color = AppTheme.colors.textSecondary, style = AppTheme.type.bodyS, modifier = Modifier.weight(1f))
        AppText(value, color = AppTheme.colors.textPrimary, style = AppTheme.type.body.copy(fontFamily = if (monospace) FontFamily.Monospace else null))
    }
}

/** The empty state under the new-user reward page's names: its text, a note and one button. */
@Composable
fun AppEmptyState(message: String, modifier: Modifier, action: String, icon: ImageVector, secondary: String, onSecondary: () -> Unit) =
    EmptyState(title = message, modifier = modifier, icon = icon, description = action, actionLabel = secondary, onAction = onSecondary)

@Composable
fun AppTopBar(title: String, onBack: (() -> Unit)?, testTag: String) = AppNavBar(title, onBack, testTag) {}

/** What accessibility services read for this element instead of its text. */
fun Modifier.contentLabel(label: String): Modifier = semantics { contentDescription = label }

fun Modifier.fillAvailableSize(): Modifier = fillMaxSize()

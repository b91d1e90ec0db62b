/*
 * The channel page's kit pieces missing from the components: a round avatar showing a letter, and
 * the kit ChannelContent calls under other names or argument names.
 */
package app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import app.config.CurrencyUnit
import app.theme.AppDimens
import app.ui.theme.SizeTokens
import app.ui.theme.AppTheme

/**
 * Draws the string centred on a circle of the given size, filled with the theme's divider colour,
 * in caption type; the string is drawn as given, with no check on its length.
 */
@Composable
fun Avatar(letter: String, size: Dp) = Box(Modifier.size(size).background(AppTheme.colors.divider, CircleShape), contentAlignment = Alignment.Center) {
    AppText(letter, color = AppTheme.colors.textPrimary, style = AppTheme.typography.caption)
}

// ChannelContent's kit under the names it calls.
@Composable
fun AppBottomSheet(onDismissRequest: () -> Unit, title: String, content: @Composable ColumnScope.() -> Unit) = AppBottomSheet(onDismiss = onDismissRequest, title = title, content = content)

/**
 * Internal, so only this module can call it; each argument is passed on unchanged, and only
 * onDismissRequest is renamed to the kit dialog's onDismiss.
 */
@Composable
internal fun AppDialog(title: String, content: @Composable ColumnScope.() -> Unit, actions: @Composable () -> Unit, onDismissRequest: () -> Unit) =
    AppDialog(title, content, actions, onDismiss = onDismissRequest)

/**
 * The value passed as navigationTag becomes the bar's testTag, so tests find the bar under that
 * tag.
 */
@Composable
fun AppNavBar(title: String, onBack: () -> Unit, navigationTag: String, actions: @Composable RowScope.() -> Unit) = AppNavBar(title, onBack, testTag = navigationTag, actions = actions)

@Composable
fun NavIconButton(icon: ImageVector, contentDescription: String, onClick: () -> Unit) = AppIconButton(icon, contentDescription, onClick)

/**
 * Only fills the parent's full width and height; no padding or width limit is added.
 */
fun Modifier.fillContent(): Modifier = fillMaxSize()

/** The screen class the channel page scales its card corners by; one class here. */
val LocalScreenClass = staticCompositionLocalOf { 0 }

/**
 * Every screen class gets the same corner: scaleFor(0) and scaleFor(3) both return
 * SizeTokens.cornerSm, so LocalScreenClass's value does not change the result.
 */
fun scaleFor(screenClass: Int): Dp = SizeTokens.cornerSm

/**
 * All three readers below return an existing value under another name: the currency's symbol() and
 * the spacingSmall and spacingLarge dimensions.
 */
val CurrencyUnit.currencyUnit: String get() = symbol()
val AppDimens.small: Dp get() = spacingSmall
val AppDimens.large: Dp get() = spacingLarge

// The channel items' kit: placeholders, dividers, labels, footers and tokens under their names.
enum class LoadingKind { Record }

/**
 * The kind is not read; a null title with loading = true goes to the search kit's EmptyState,
 * which shows ReadingIcon.Loading's centred spinner.
 */
@Composable
fun LoadingState(kind: LoadingKind) = EmptyState(title = null, loading = true)

@Composable
fun EnhancedDivider() = DividerHelper()

/**
 * A null message is shown as empty text, so the retry action still appears.
 */
@Composable
fun EmptyState(message: String?, onRetry: () -> Unit) = ErrorState(message.orEmpty(), onRetry = onRetry)

/**
 * The subtitle becomes the kit empty state's description line under the title.
 */
@Composable
operator fun EmptyState2.invoke(title: String, subtitle: String, icon: ImageVector) = EmptyState(title = title, description = subtitle, icon = icon)

@Composable
fun EmptyState2.showError(message: String?, onRetry: () -> Unit) = errorNotice(message, onRetry)

@Composable
fun EmptyState2.divider() = DividerHelper()

/**
 * tag and describe both set the same content description that semanticsLabel sets, not a test tag,
 * so a test finds the element by its description.
 */
fun Modifier.semanticsLabel(label: String): Modifier = semantics { contentDescription = label }
fun Modifier.tag(label: String): Modifier = semanticsLabel(label)
fun Modifier.describe(contentDescription: String): Modifier = semanticsLabel(contentDescription)
fun Modifier.clickableWith(onClick: () -> Unit): Modifier = clickable(onClick = onClick)

/** Figures of equal width, for amounts in columns. */
fun TextStyle.tabularFigures(): TextStyle = copy(fontFeatureSettings = "tnum")

/**
 * radiusFor gives the same corner as scaleFor, which is SizeTokens.cornerSm for every screen
 * class.
 */
object ShapeTokens {
    fun radiusFor(screenClass: Int): Dp = scaleFor(screenClass)
}

/**
 * Capitalised readers of the token values, which keep their lowercase names.
 */
val SizeTokens.SpaceXs: Dp get() = spaceXs
val SizeTokens.SpaceS: Dp get() = spaceS
val SizeTokens.SpaceXl: Dp get() = spaceXl
val SizeTokens.SpaceHuge: Dp get() = spaceHuge
val SizeTokens.MinimumTouchSize: Dp get() = minimumTouchSize

/**
 * SYMBOL and label() both return the same symbol() that currencyUnit returns.
 */
val CurrencyUnit.SYMBOL: String get() = symbol()
fun CurrencyUnit.label(): String = symbol()

// Paging footers of the channel lists under the argument names each calls.
@Composable
fun PaginationFooter(hasMore: Boolean, loading: Boolean, keyPrefix: String, onLoadMore: () -> Unit, selectable: Boolean) =
    PaginationFooter(hasMore, loading, null, keyPrefix, onLoadMore, canRetry = selectable)

/**
 * Here the visible flag becomes canRetry, the same way the overload above passes selectable, and
 * the error is passed through instead of null.
 */
@Composable
fun PaginationFooter(hasMore: Boolean, loading: Boolean, error: String?, key: String, onRetry: () -> Unit, visible: Boolean) =
    PaginationFooter(hasMore, loading, error, key, onRetry, canRetry = visible)

/**
 * With the defaults, a call that gives no error has no error text and canRetry is true.
 */
@Composable
fun PaginationFooter(hasMore: Boolean, busy: Boolean, retryKey: String, onMore: () -> Unit, error: String? = null, endVisible: Boolean = true) =
    PaginationFooter(hasMore, busy, error, retryKey, onMore, canRetry = endVisible)

/** An icon action under ActionButton's name. */
@Composable
fun ActionButton(icon: ImageVector, contentDescription: String, onClick: () -> Unit, enabled: Boolean = true) = AppIconButton(icon, contentDescription, onClick, enabled = enabled)

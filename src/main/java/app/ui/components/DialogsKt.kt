/*
 * Builds the app's modal dialogs on Compose's Dialog window. AppDialog is the shared frame: a
 * fixed-width, height-capped, scrolling column that stacks an optional header, a title, the
 * caller's content and the caller's action buttons, with a message host layered over it.
 * ConfirmDialog and TypeConfirmDialog fill that frame with a message and a confirm/cancel button
 * pair. While loading, both pass a null dismiss handler, so back press and outside taps cannot
 * close the dialog until the work ends. TypeConfirmDialog also keeps the typed text in remembered
 * state and enables confirm only when that text equals the keyword.
 */
package app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens

private val DialogWidth: Dp = 300.dp

/**
 * Lets a nullable dismiss callback be wired into Dialog's non-null onDismissRequest; with null it
 * does nothing.
 */
private fun invokeOnDismiss(onDismiss: (() -> Unit)?) {
    onDismiss?.invoke()
}

/**
 * Accessors for the typed-text state in TypeConfirmDialog; reading the value during composition
 * makes the caller recompose on every keystroke.
 */
private fun MutableState<String>.getInputValue(): String = this.value

private fun MutableState<String>.setInputValue(value: String) {
    this.value = value
}

@Composable
internal fun AppDialog(
    title: String,
    content: @Composable (ColumnScope.() -> Unit),
    actions: @Composable (() -> Unit),
    modifier: Modifier = Modifier,
    onDismiss: (() -> Unit)? = null,
    tag: String = "dialog",
    header: (@Composable (() -> Unit))? = null
) {
    // The theme is resolved from the "dialog" component and the caller's tag, then styles the
    // outer column and is provided to every button inside.
    val theme: ButtonTheme = rememberTheme("dialog", tag)
    // Dialog body is capped at 80% of the screen height and scrolls beyond that
    val maxHeight: Dp = LocalConfiguration.current.screenHeightDp.dp * 0.8f
    // With no onDismiss, back press and outside taps are also switched off, so the dialog closes
    // only when the caller removes it from composition.
    val onRequestDismiss: () -> Unit = { invokeOnDismiss(onDismiss) }
    Dialog(
        onDismissRequest = onRequestDismiss,
        properties = DialogProperties(dismissOnBackPress = (onDismiss != null), dismissOnClickOutside = (onDismiss != null))
    ) {
        Box(contentAlignment = Alignment.Center) {
            // verticalScroll comes after heightIn so the scroll viewport is the capped height;
            // e.g. an 800dp-tall screen caps the column at 640dp and longer content scrolls inside
            // it.
            Column(modifier = modifier.width(width = DialogWidth).heightIn(max = maxHeight).applyTheme(theme).verticalScroll(state = rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                CompositionLocalProvider(LocalButtonTheme provides theme) {
                    header?.let { header ->
                        header()
                        Spacer(modifier = Modifier.height(height = SizeTokens.spaceS))
                    }
                    AppText(title, color = AppTheme.colors.textTitle, overflow = TextOverflow.Ellipsis, maxLines = 2, style = AppTheme.type.titleStyle)
                    Spacer(modifier = Modifier.height(height = SizeTokens.spaceS))
                    // The gap between content children comes from the theme's layout.content_gap
                    // value, read as a float and converted to dp.
                    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(theme.getFloat("layout.content_gap").dp), horizontalAlignment = Alignment.Start) {
                        // Content sees a BannerConfig built here rather than any value provided
                        // above the dialog.
                        CompositionLocalProvider(LocalAdConfig provides BannerConfig()) {
                            content()
                        }
                    }
                    Spacer(modifier = Modifier.height(height = SizeTokens.spaceL))
                    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceXs), horizontalAlignment = Alignment.Start) {
                        actions()
                    }
                }
            }
            // Message overlay covering the dialog, anchored at its bottom edge
            Box(modifier = Modifier.matchParentSize()) {
                AppMessageHost(state = LocalAppMessage.current, modifier = Modifier.align(alignment = Alignment.BottomCenter))
            }
        }
    }
}

@Composable
internal fun ConfirmDialog(
    title: String,
    message: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    confirmText: String = "确认",
    cancelText: String = "取消",
    danger: Boolean = false,
    loading: Boolean = false,
    extraContent: (@Composable (ColumnScope.() -> Unit))? = null
) {
    // Danger confirms give a tick haptic and ordinary ones a long-press haptic, just before
    // onConfirm runs.
    val haptics: HapticFeedbackHelper = rememberAppHaptics()
    // While loading, dismissal is withheld from AppDialog and both buttons are disabled, so back,
    // outside tap and cancel cannot close the dialog mid-operation; the confirm label also
    // switches to the in-progress text.
    AppDialog(
        title = title,
        content = {
            AppText(message, color = AppTheme.colors.textPrimary, style = AppTheme.type.bodyStyle)
            extraContent?.let { it() }
        },
        modifier = modifier,
        onDismiss = if (loading) null else onDismiss,
        actions = {
            val onClick: () -> Unit = {
                if (danger) haptics.performTick() else haptics.performLongPress()
                onConfirm()
            }
            AppBlockButton(if (loading) "处理中…" else confirmText, onClick, style = if (danger) ButtonStyle.Danger else ButtonStyle.Primary, size = ButtonSize.Lg, enabled = !loading, loading = loading)
            AppBlockButton(cancelText, onDismiss, style = ButtonStyle.Quiet, size = ButtonSize.Lg, enabled = !loading)
        }
    )
}

@Composable
internal fun TypeConfirmDialog(
    title: String,
    message: String,
    keyword: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    confirmText: String = "确认",
    loading: Boolean = false
) {
    val haptics: HapticFeedbackHelper = rememberAppHaptics()
    // Remembered without a key, so the typed text survives recomposition and is kept even if
    // keyword changes while the dialog stays shown.
    val inputState: MutableState<String> = remember { mutableStateOf("") }
    // Only the input is trimmed and the comparison is case-sensitive: with keyword "DELETE", input
    // " DELETE " matches but "delete" does not.
    val matches: Boolean = inputState.getInputValue().trim() == keyword
    // Confirm needs both a match and no loading; the cancel label here is fixed rather than taken
    // from a parameter.
    AppDialog(
        title = title,
        content = {
            AppText(message, color = AppTheme.colors.textPrimary, style = AppTheme.type.bodyStyle)
            AppTextField(value = inputState.getInputValue(), onValueChange = { inputState.setInputValue(it) }, placeholder = "请输入：${keyword}")
        },
        modifier = modifier,
        onDismiss = if (loading) null else onDismiss,
        actions = {
            val onClick: () -> Unit = {
                haptics.performTick()
                onConfirm()
            }
            AppBlockButton(if (loading) "处理中…" else confirmText, onClick, style = ButtonStyle.Danger, size = ButtonSize.Lg, enabled = matches && !loading, loading = loading)
            AppBlockButton("取消", onDismiss, style = ButtonStyle.Quiet, size = ButtonSize.Lg, enabled = !loading)
        }
    )
}

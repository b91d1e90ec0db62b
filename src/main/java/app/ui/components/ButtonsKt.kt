/*
 * Renders token-styled Compose buttons. AppButtonRow lays buttons out side by side and flags its
 * scope through inButtonRow. AppButton turns its flags and its live press and focus state into a
 * state set and resolves the "button" component tokens from it. It then chains the modifiers for
 * click handling, accessibility, touch target, token styling, minimum height and padding, and
 * centers an icon, label and trailing icon inside. AppBlockButton wraps AppButton so it stretches
 * to full width up to a cap.
 */
package app.ui.components

import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.platform.testTag

/**
 * True while composing inside [AppButtonRow]; buttons then fill the row's height.
 */
 val inButtonRow = androidx.compose.runtime.staticCompositionLocalOf { false }

@androidx.compose.runtime.Composable
 fun AppButtonRow(modifier: androidx.compose.ui.Modifier = androidx.compose.ui.Modifier, content: @androidx.compose.runtime.Composable androidx.compose.foundation.layout.RowScope.() -> kotlin.Unit) {
    // Providing true makes each AppButton add fillMaxHeight, and the Row's IntrinsicSize.Min
    // height makes the tallest button set the row height, so every button in the row ends up the
    // same height.
    androidx.compose.runtime.CompositionLocalProvider(inButtonRow.provides(true)) {
        androidx.compose.foundation.layout.Row(modifier = modifier.fillMaxWidth().height(androidx.compose.foundation.layout.IntrinsicSize.Min), horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(app.ui.theme.SizeTokens.instance.spaceS), verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
            content()
        }
    }
}

@androidx.compose.runtime.Composable
 fun AppButton(text: String, onClick: kotlin.Function0<kotlin.Unit>, modifier: androidx.compose.ui.Modifier = androidx.compose.ui.Modifier, style: app.ui.components.ButtonStyle = app.ui.components.ButtonStyle.Primary, size: app.ui.components.ButtonSize = app.ui.components.ButtonSize.Md, enabled: kotlin.Boolean = true, name: kotlin.String = "button", loading: kotlin.Boolean = false, selected: kotlin.Boolean = false, error: kotlin.Boolean = false, leadingIcon: (@androidx.compose.runtime.Composable () -> kotlin.Unit)? = null, trailingIcon: (@androidx.compose.runtime.Composable () -> kotlin.Unit)? = null, variant: app.ui.components.ButtonVariant = style, testTag: kotlin.String? = null) {
    // Remembered so press and focus state survive recomposition, and shared so the collectors
    // below observe the same element that appClickable drives.
    val interactionSource = androidx.compose.runtime.remember {
        androidx.compose.foundation.interaction.MutableInteractionSource()
    }
    val isPressed = interactionSource.collectIsPressedAsState()
    val isFocused = interactionSource.collectIsFocusedAsState()
    // The Disabled style forces the disabled state even when enabled is true.
    val effectiveEnabled = enabled && (variant != app.ui.components.ButtonStyle.Disabled)
    // Loading blocks clicks but does not add "disabled" to the state, so a loading button keeps
    // its enabled look.
    val isClickable = effectiveEnabled && (!loading)
    // For example, ButtonStyle.Primary becomes the key "primary".
    val styleKey = variant.name.lowercase()
    // Each flag adds its own entry, so a selected, pressed, loading button yields {"selected",
    // "pressed", "loading"}.
    val state = buildSet {
        if (selected) {
             add("selected")
        }
        if (isFocused.value) {
             add("focused")
        }
        if (isPressed.value) {
             add("pressed")
        }
        if (error) {
             add("error")
        }
        if (loading) {
             add("loading")
        }
        if (!effectiveEnabled) {
             add("disabled")
        }
    }
    // tk supplies the padding, gap, colors and text style read below, all resolved for this name,
    // style key and state set.
    val tk = componentStyle("button", name, styleKey, state)
    val buttonTextStyle = when (size) {
        app.ui.components.ButtonSize.Lg -> app.ui.theme.AppTheme.type.buttonLg
        app.ui.components.ButtonSize.Md -> app.ui.theme.AppTheme.type.buttonMd
        app.ui.components.ButtonSize.Sm -> app.ui.theme.AppTheme.type.buttonSm
        app.ui.components.ButtonSize.Xs -> app.ui.theme.AppTheme.type.buttonXs
    }
    // The caller's modifier is applied first, and fillMaxHeight is added only inside AppButtonRow.
    val preTouchTargetBase = modifier.then(if (testTag != null) androidx.compose.ui.Modifier.testTag(testTag) else androidx.compose.ui.Modifier).then(
        if (inButtonRow.current) {
             androidx.compose.ui.Modifier.fillMaxHeight()
        } else {
             androidx.compose.ui.Modifier
        }
    )
    // When isClickable is false, taps are ignored both while loading and while disabled.
    val preTouchTarget = preTouchTargetBase.appClickable(enabled = isClickable, role = androidx.compose.ui.semantics.Role.Button, interactionSource = interactionSource, onClick = onClick)
    // Keyed on loading, so the lambda is rebuilt only when loading changes; a loading button
    // reports indeterminate progress to accessibility services.
    val semanticsProperties: androidx.compose.ui.semantics.SemanticsPropertyReceiver.() -> kotlin.Unit = androidx.compose.runtime.remember(loading) {
        {
            if (loading) {
                progressBarRangeInfo = androidx.compose.ui.semantics.ProgressBarRangeInfo.Indeterminate
            }
        }
    }
    val preFill = preTouchTarget.semantics(properties = semanticsProperties)
    val touchTargetBase = preFill.minimumTouchTarget(enforceWidth = true, enforceHeight = true)
    // heightIn guarantees the size's minimum height even when the tokens give less, and padding is
    // applied afterwards so it insets the content inside this styled area.
    val touchTarget = touchTargetBase.applyComponentStyle(tk, withPadding = false).heightIn(min = size.minHeight)
    // A token left padding overrides the size default. With no "padding.left" token, a button uses
    // size.horizontalPadding.
    val startContentPadding = if (tk.has("padding.left")) {
         androidx.compose.ui.unit.Dp(tk.dimension("padding.left"))
    } else {
         size.horizontalPadding
    }
    val endContentPadding = if (tk.has("padding.right")) {
         androidx.compose.ui.unit.Dp(tk.dimension("padding.right"))
    } else {
         size.horizontalPadding
    }
    // Top and bottom padding always come from the tokens and have no size fallback.
    val paddedTouchTarget = touchTarget.padding(
        start = startContentPadding,
        top = androidx.compose.ui.unit.Dp(tk.dimension("padding.top")),
        end = endContentPadding,
        bottom = androidx.compose.ui.unit.Dp(tk.dimension("padding.bottom"))
    )
    androidx.compose.foundation.layout.Box(modifier = paddedTouchTarget, contentAlignment = androidx.compose.ui.Alignment.Center) {
        // The alpha sits on the inner Row, so a press dims only the content, to 62 percent, and
        // not the token styling on the Box.
        val contentAlpha = if (isPressed.value) 0.62f else 1f
        // IntrinsicSize.Max sizes the row to its content, and items are spaced by the token
        // "layout.content_gap".
        androidx.compose.foundation.layout.Row(modifier = androidx.compose.ui.Modifier.width(androidx.compose.foundation.layout.IntrinsicSize.Max).alpha(contentAlpha), horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(androidx.compose.ui.unit.Dp(tk.dimension("layout.content_gap"))), verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
            // Providing tk lets icon content read this button's resolved tokens.
            androidx.compose.runtime.CompositionLocalProvider(LocalComponentStyle.provides(tk)) {
                if (loading) {
                    // While loading, the spinner replaces the leading icon and takes the label's
                    // text color.
                    androidx.compose.material3.CircularProgressIndicator(modifier = androidx.compose.ui.Modifier.size(app.ui.theme.SizeTokens.instance.screenPadding), color = tk.color("text.color"), strokeWidth = androidx.compose.ui.unit.Dp(2f))
                } else {
                    leadingIcon?.invoke()
                }
            }
            // weight with fill = false lets the label shrink to the space left by the icons
            // without stretching to fill it.
            app.ui.components.AppText(text = text, modifier = androidx.compose.ui.Modifier.weight(1f, fill = false), color = tk.color("text.color"), style = tk.textStyle(buttonTextStyle), textAlign = androidx.compose.ui.text.style.TextAlign.Center, tokens = tk)
            // The trailing icon is still shown while loading.
            androidx.compose.runtime.CompositionLocalProvider(LocalComponentStyle.provides(tk)) {
                trailingIcon?.invoke()
            }
        }
    }
}

@androidx.compose.runtime.Composable
 fun AppBlockButton(text: String, onClick: kotlin.Function0<kotlin.Unit>, modifier: androidx.compose.ui.Modifier = androidx.compose.ui.Modifier, style: app.ui.components.ButtonStyle = app.ui.components.ButtonStyle.Primary, size: app.ui.components.ButtonSize = app.ui.components.ButtonSize.Lg, enabled: kotlin.Boolean = true, loading: kotlin.Boolean = false, selected: kotlin.Boolean = false, error: kotlin.Boolean = false, name: kotlin.String = "button", leadingIcon: (@androidx.compose.runtime.Composable () -> kotlin.Unit)? = null, trailingIcon: (@androidx.compose.runtime.Composable () -> kotlin.Unit)? = null) {
    androidx.compose.foundation.layout.Box(modifier = modifier.fillMaxWidth(), contentAlignment = androidx.compose.ui.Alignment.Center) {
        // The button fills the width only up to contentMaxWidth, and the outer Box centers it on
        // wider screens. Its default size is Lg, where AppButton defaults to Md.
        app.ui.components.AppButton(text = text, onClick = onClick, style = style, size = size, enabled = enabled, loading = loading, selected = selected, error = error, name = name, leadingIcon = leadingIcon, trailingIcon = trailingIcon, modifier = androidx.compose.ui.Modifier.widthIn(max = app.ui.theme.SizeTokens.instance.contentMaxWidth).fillMaxWidth())
    }
}

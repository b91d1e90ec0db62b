/*
 * The kit's text input: an optional label above a rounded field on the theme's input background,
 * the placeholder while the value is empty, and an optional hint below. An error draws the
 * field's outline and hint in the danger colour. The keyboard's action key calls onImeAction.
 * TextInputField is the name other screens use for the same field.
 */
package app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens

@Composable
fun AppTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    label: String? = null,
    hint: String? = null,
    enabled: Boolean = true,
    isError: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Default,
    onImeAction: (() -> Unit)? = null,
    singleLine: Boolean = true,
    minLines: Int = 1,
    maxLines: Int = if (singleLine && minLines <= 1) 1 else Int.MAX_VALUE,
    isPassword: Boolean = false,
    leadingIcon: (@Composable () -> Unit)? = null,
    testTag: String? = null,
) {
    val colors = AppTheme.colors
    val shape = RoundedCornerShape(SizeTokens.cornerSm)
    val textStyle = AppTheme.typography.body.copy(color = if (enabled) colors.text else colors.textDisabled)
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceXxs),
    ) {
        if (!label.isNullOrBlank()) {
            AppText(label, color = colors.textSecondary, style = AppTheme.typography.label)
        }
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .then(if (testTag != null) Modifier.testTag(testTag) else Modifier),
            enabled = enabled,
            textStyle = textStyle,
            singleLine = singleLine && minLines <= 1,
            minLines = minLines,
            maxLines = maxLines,
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
            keyboardActions = if (onImeAction != null) KeyboardActions(onAny = { onImeAction() }) else KeyboardActions.Default,
            visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
            cursorBrush = SolidColor(colors.primary),
            decorationBox = { innerTextField ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = SizeTokens.minButtonHeight)
                        .background(colors.inputBackground, shape)
                        .border(1.dp, if (isError) colors.danger else Color.Transparent, shape)
                        .padding(horizontal = SizeTokens.spaceS, vertical = SizeTokens.spaceXs),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(SizeTokens.spaceXs),
                ) {
                    leadingIcon?.invoke()
                    Box(modifier = Modifier.weight(1f)) {
                        if (value.isEmpty() && placeholder.isNotEmpty()) {
                            AppText(placeholder, color = colors.placeholder, style = AppTheme.typography.body, maxLines = 1)
                        }
                        innerTextField()
                    }
                }
            },
        )
        if (!hint.isNullOrBlank()) {
            AppText(hint, color = if (isError) colors.danger else colors.textMuted, style = AppTheme.typography.caption)
        }
    }
}

@Composable
fun TextInputField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    label: String? = null,
    enabled: Boolean = true,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Default,
    onImeAction: (() -> Unit)? = null,
    singleLine: Boolean = true,
    isPassword: Boolean = false,
    leadingIcon: (@Composable () -> Unit)? = null,
    testTag: String? = null,
    error: String? = null,
) = AppTextField(
    value = value,
    onValueChange = onValueChange,
    modifier = modifier,
    placeholder = placeholder,
    label = label,
    hint = error,
    isError = error != null,
    enabled = enabled,
    keyboardType = keyboardType,
    imeAction = imeAction,
    onImeAction = onImeAction,
    singleLine = singleLine,
    isPassword = isPassword,
    leadingIcon = leadingIcon,
    testTag = testTag,
)

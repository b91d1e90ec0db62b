/*
 * The looks and sizes of AppButton. A style's lowercased name is the variant of the "button"
 * component style (ButtonStyle.Primary reads "button:primary"); a size gives the button's minimum
 * height and its default side padding. ButtonVariant is the name other screens use for the style.
 */
package app.ui.components

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

enum class ButtonStyle {
    Primary,
    Outline,
    Ghost,
    Quiet,
    Text,
    Danger,
    Wechat,
    Disabled,
}

typealias ButtonVariant = ButtonStyle

enum class ButtonSize(val minHeight: Dp, val horizontalPadding: Dp) {
    Lg(48.dp, 20.dp),
    Md(40.dp, 16.dp),
    Sm(32.dp, 12.dp),
    Xs(24.dp, 8.dp),
}

/** AppButton under the name the screens use; a null action draws the button disabled. */
@Composable
fun ActionButton(
    text: String,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    variant: ButtonVariant = ButtonVariant.Primary,
    enabled: Boolean = true,
    size: ButtonSize = ButtonSize.Md,
    loading: Boolean = false,
    testTag: String? = null,
) {
    AppButton(text, onClick ?: {}, modifier, size = size, enabled = enabled && onClick != null, loading = loading, variant = variant, testTag = testTag)
}

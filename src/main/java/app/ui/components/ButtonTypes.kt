/*
 * The looks and sizes of AppButton. A style's lowercased name is the variant of the "button"
 * component style (ButtonStyle.Primary reads "button:primary"); a size gives the button's minimum
 * height and its default side padding. ButtonVariant is the name other screens use for the style.
 */
package app.ui.components

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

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

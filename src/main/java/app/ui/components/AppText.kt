/*
 * The app's text: Material's Text with the theme's body style and text colour as defaults. A
 * component style passed as tokens (or componentStyle) adds its text colour, size and weight, so
 * a button label or a tag follows its style; an explicit colour still wins.
 */
package app.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import app.ui.theme.AppTheme

@Composable
fun AppText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    style: TextStyle = AppTheme.typography.body,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    minLines: Int = 1,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    fontWeight: FontWeight? = null,
    tokens: ComponentStyle? = null,
    componentStyle: ComponentStyle? = null,
) {
    val resolved = resolveTextStyle(style, tokens ?: componentStyle)
    Text(
        text = text,
        modifier = modifier,
        color = textColor(color, resolved),
        fontWeight = fontWeight,
        textAlign = textAlign,
        maxLines = maxLines,
        minLines = minLines,
        overflow = overflow,
        softWrap = softWrap,
        style = resolved,
    )
}

@Composable
fun AppText(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    style: TextStyle = AppTheme.typography.body,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
) {
    Text(
        text = text,
        modifier = modifier,
        color = textColor(color, style),
        textAlign = textAlign,
        maxLines = maxLines,
        overflow = overflow,
        style = style,
    )
}

private fun resolveTextStyle(style: TextStyle, tokens: ComponentStyle?): TextStyle =
    tokens?.textStyle(style) ?: style

/** The caller's colour, else the style's, else the theme's body text colour. */
@Composable
private fun textColor(color: Color, style: TextStyle): Color = when {
    color != Color.Unspecified -> color
    style.color != Color.Unspecified -> style.color
    else -> AppTheme.colors.text
}

/** AppText under the name some sections use. */
object AppText2 {
    @Composable
    fun text(text: String, style: TextStyle, color: Color, modifier: Modifier = Modifier) {
        AppText(text, modifier, color = color, style = style)
    }
}

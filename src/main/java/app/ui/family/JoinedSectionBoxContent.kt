/*
 * Draws one line of text that shrinks its font to fit the box's width, tagged with the family
 * balance. The text is measured once unwrapped, and that width is compared with the box's maxWidth
 * to find a scale factor for the font size.
 */
package app.ui.family

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density
import app.core.CurrencyUnit
import app.model.FamilyMe
import app.ui.components.AppText
import app.ui.components.formatPlain
import app.ui.components.withTag
import app.ui.theme.AppColors

/** 按可用宽度缩小字号的单行文本，附带家庭标签。 */
internal class JoinedSectionBoxContent(
    private val measurer: TextMeasurer,
    private val text: String,
    private val style: TextStyle,
    private val density: Density,
    private val colors: AppColors,
    private val me: FamilyMe,
) {
    @Composable
    fun BoxWithConstraintsScope.renderJoinedSection() {
        // With softWrap off, the measured width is the full single-line width.
        val textWidth = measurer.measure(text, style, softWrap = false).size.width
        val maxWidthPx = with(density) { maxWidth.toPx() }
        // Dividing by at least 1 keeps empty text from dividing by zero, and the cap at 1 means
        // text is only ever shrunk, never enlarged. For example, 300px of text in a 240px box
        // gives 0.8, so 20sp becomes 16sp.
        val scaleFactor = (maxWidthPx / textWidth.coerceAtLeast(1)).coerceAtMost(1f)
        val currency = CurrencyUnit
        // A null balance is tagged as 0.
        AppText(text, Modifier.withTag("家庭${currency.symbol} ${formatPlain(me.balance ?: 0)} ${currency.symbol}"),
            color = colors.textPrimary, softWrap = false, maxLines = 1,
            style = style.copy(fontSize = style.fontSize * scaleFactor))
    }
}

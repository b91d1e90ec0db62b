/*
 * Renders a label-value row for the shop screen, sized and spaced by button tokens resolved for
 * the "item" widget. The row fills in a default for each token the theme leaves unset, then builds
 * a Row from those tokens. The label sits at the start and the value is right-aligned in the
 * remaining space. Payment-method rows get no bottom padding and a top border.
 */
package app.ui.shop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.ui.theme.AppTheme
import app.ui.components.AppText2
import app.ui.components.ButtonTheme
import app.ui.components.ButtonTokens
import style.FooterTextStyle

val alignedFooterStyle = FooterTextStyle(textAlign = 2)
val weightedFooterStyle = FooterTextStyle(weight = 2)

@Composable
fun ShopProductInfoRow(
    label: String,
    value: String,
    isPaymentMethod: Boolean = false,
) {
    val baseTokens = ButtonTheme.resolve(widget = "item")
    // Fill in the row's defaults for every token the theme does not set itself
    val tokens =
        remember(isPaymentMethod, baseTokens) {
            // The JSON must already hold "size", "padding", "layout" and "border.top" objects,
            // since getJSONObject throws when a key is missing.
            val json = baseTokens.toJson()
            if (!baseTokens.has("size.min_height")) {
                json.getJSONObject("size").put("min_height", 36)
            }
            for (side in listOf("top", "bottom")) {
                if (!baseTokens.has("padding.$side")) {
                    // For a payment row, top is 7 and bottom is 0; for any other row, both are 7.
                    json.getJSONObject("padding").put(side, if (side == "bottom" && isPaymentMethod) 0 else 7)
                }
            }
            if (!baseTokens.has("layout.content_gap")) {
                json.getJSONObject("layout").put("content_gap", 12)
            }
            if (isPaymentMethod && !baseTokens.has("border.top.style")) {
                // The width of 1 is written whenever the style is unset, replacing any themed
                // width.
                json.getJSONObject("border").getJSONObject("top").put("style", "solid").put("width", 1)
            }
            ButtonTokens(json)
        }
    val colors = AppTheme.colors
    // Uses body text, but with the compact line height.
    val labelStyle = AppTheme.type.bodyText().copy(lineHeight = AppTheme.type.compactText().lineHeight)
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // Caps the value's width, so a 300dp row allows a value of at most 210dp.
        val maxValueWidth = maxWidth * 0.7f
        Row(
            modifier =
                ButtonTheme
                    .tokenModifier(
                        baseModifier = Modifier.testTag("shop-product-info-$label"),
                        tokens = tokens,
                    ),
            horizontalArrangement = Arrangement.spacedBy(tokens.getFloat("layout.content_gap").dp),
            verticalAlignment = Alignment.Top,
        ) {
            AppText2.Text(
                text = label,
                style = labelStyle,
                color = colors.labelText(),
                tokens = tokens,
            )
            // Weight 1 gives the value all width left after the label, and TopEnd pins it to the
            // right edge.
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.TopEnd,
            ) {
                AppText2.Text(
                    text = value,
                    modifier = Modifier.widthIn(max = maxValueWidth),
                    color = colors.valueText(),
                    style =
                        labelStyle.copy(
                            fontWeight = FontWeight.Medium,
                        ),
                    textAlign = TextAlign.End,
                    tokens = tokens,
                )
            }
        }
    }
}

/*
 * Reads the brand header page's card_radius integer as dp.
 */
package app.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.model.BrandStyle

fun BrandStyle.cardRadius(): Dp = getHeaderPage().readInt("card_radius").dp

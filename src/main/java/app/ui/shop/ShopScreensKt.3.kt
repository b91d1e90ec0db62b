/*
 * Helpers for status colors, splitting product detail text into text and image parts, and choosing
 * a gallery aspect ratio from config. (The order detail screen this part held stands in
 * ShopScreens.8.kt, beside its route.)
 */
package app.ui.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import components.AppBlockButton
import components.AppCardContent
import app.ui.components.AppColorRole
import app.ui.components.ButtonStyle
import components.ConfirmDialog
import app.ui.components.EmptyState
import components.ErrorState
import app.ui.components.IconSet
import components.LocalAppMessage
import components.NoticeBar
import components.ScreenHeader
import components.ScrollColumn

import config.LocalAppConfig

import currency.CurrencyUnit

import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens

/**
 * Matching is exact and case-sensitive. Any other status, such as "pending", falls back to Brand.
 */
fun String.statusTone() = when(this) {
  "PENDING" -> AppColorRole.Warn
  "DONE" -> AppColorRole.Success
  "CANCELED" -> AppColorRole.Muted
  "REFUNDED" -> AppColorRole.Muted
  else -> AppColorRole.Brand
}

// Splits a product detail text into plain parts and the images matched by detailImageRegex
fun parseDetailParts(detail: String): List<DetailPart> {
  // Blank input yields no parts at all, not even a whitespace text part.
  if (detail.isBlank()) {
    return emptyList()
  }
  val parts = ArrayList<DetailPart>()
  var start = 0
  for (match in detailImageRegex.findAll(detail)) {
    // The text between the previous match's end and this match's start goes to addDetailPart.
    addDetailPart(parts, detail.substring(start, match.range.first))
    // A blank image reference adds no image, but its markup is still consumed.
    val image_ref = match.groupValues[1].trim()
    if (image_ref.isNotEmpty()) {
      parts.add(DetailPart.Image(image_ref))
    }
    // For example, a match spanning indices 5..12 moves start to 13.
    start = match.range.last + 1
  }
  // This is the text after the last match, or the whole string when nothing matched.
  addDetailPart(parts, detail.substring(start))
  return parts
}

@Composable fun shopGalleryRatio(): Float {
  val ratio = LocalAppConfig.current.section("shop_product").string("gallery_ratio")
  // Any unset or unrecognized value gives 1.0.
  return if (ratio == "landscape") 1.3333334f else if (ratio == "wide") 1.5f else 1.0f
}

/*
 * Helpers for status colors. (The order detail screen this part held stands in ShopScreens.8.kt,
 * beside its route; the detail's parts and the gallery ratio stand in ShopScreensKt.kt.)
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

fun toShopProduct(text: String): AppColorRole = text.statusTone()

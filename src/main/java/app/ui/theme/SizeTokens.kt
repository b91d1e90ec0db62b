/*
 * Collects fixed layout measurements as Dp values, all set once when the object loads. Only
 * minimumTouchSize computes anything, and it does so on every read. The names after the table are
 * the other names screens read for the same tokens.
 */
package app.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.model.AdDisplayConfig

object SizeTokens {
    /** The object itself, for callers that reach the tokens through it. */
    val instance: SizeTokens get() = this
    val tileWidth: Dp = 176.dp
    val spaceXxs: Dp = 4.dp
    val spaceXs: Dp = 8.dp
    val spaceS: Dp = 12.dp
    val spaceM: Dp = 16.dp
    val spaceL: Dp = 20.dp
    val spaceXl: Dp = 24.dp
    val spaceXxl: Dp = 32.dp
    val spaceHuge: Dp = 40.dp
    val spaceXxxs: Dp = 6.dp
    val spaceSm: Dp = 10.dp
    val sectionGap: Dp = 20.dp
    val contentMaxWidth: Dp = 480.dp
    val dialogMaxWidth: Dp = 560.dp
    val iconTextGap: Dp = 12.dp
    val chipPadding: Dp = 12.dp
    val edgeInset: Dp = 16.dp
    val hairlineGap: Dp = 5.dp
    val listItemGap: Dp = 12.dp
    val iconSizeSm: Dp = 18.dp
    val iconSizeMd: Dp = 24.dp
    val pillRadius: Dp = 999.dp
    val iconButton: Dp = 32.dp
    val labelGap: Dp = 14.dp
    val touchMin: Dp = 48.dp
    val buttonHeight: Dp = 48.dp
    val fabSize: Dp = 48.dp
    val avatarLg: Dp = 72.dp
    val cornerSm: Dp = 12.dp
    val dotSize: Dp = 26.dp
    val rowHeight: Dp = 52.dp
    val imageHeight: Dp = 200.dp
    val sheetHandle: Dp = 48.dp
    val minButtonHeight: Dp = 44.dp
    val inputHeight: Dp = 36.dp
    val avatarSize: Dp = 32.dp
    val navBarHeight: Dp = 52.dp
    val bodyGap: Dp = 14.dp
    val tinyGap: Dp = 10.dp
    val thumbnailSize: Dp = 120.dp
    val chipHeight: Dp = 36.dp
    val dotPadding: Dp = 4.dp
    val gap12: Dp = 12.dp
    val cardPadding: Dp = 16.dp
    val screenPadding: Dp = 18.dp
    val iconLg: Dp = 22.dp
    val sheetPadding: Dp = 24.dp
    val badgeSize: Dp = 26.dp
    val avatarSizeSm: Dp = 36.dp
    val tabHeight: Dp = 44.dp
    val heroHeight: Dp = 72.dp
    val logoSize: Dp = 32.dp
    val cardMinHeight: Dp = 88.dp
    val borderWidth: Dp = 2.dp
    val listGap: Dp = 8.dp
    val contentPadding: Dp = 16.dp

    /**
     * Not a constant: it wraps AdDisplayConfig.minimumTouchDp as Dp on every read, so the result
     * follows the loaded catalog's fixed_constraints, and nothing is cached.
     */
    val minimumTouchSize: Dp get() = AdDisplayConfig.minimumTouchDp.dp

    // The spacing scale under other names.
    val space4: Dp get() = spaceXxs
    val xxs: Dp get() = spaceXxs
    val trackInset: Dp get() = spaceXxs
    val xs: Dp get() = spaceXs
    val s: Dp get() = spaceS
    val gap: Dp get() = gap12
    val m: Dp get() = spaceM
    val spaceMd: Dp get() = spaceM
    val spaceLg: Dp get() = spaceL
    val indicatorWidth: Dp get() = spaceL
    val spaceXL: Dp get() = spaceXl

    // Layout tokens under other names.
    val gutter: Dp get() = screenPadding
    val contentStart: Dp get() = screenPadding
    val contentEnd: Dp get() = screenPadding
    val tagPaddingX: Dp get() = chipPadding
    val sectionTitleGap: Dp get() = labelGap
    val touchTarget: Dp get() = touchMin
    val minTouchTarget: Dp get() = touchMin
    val s44: Dp get() = minButtonHeight
    val controlHeight: Dp get() = inputHeight
    val radiusSm: Dp get() = cornerSm
    val radiusMd: Dp get() = cornerSm
    val adCornerNews: Dp get() = cornerSm
}

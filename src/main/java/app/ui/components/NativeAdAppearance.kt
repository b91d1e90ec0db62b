package app.ui.components

import app.ui.theme.AppColors
import app.theme.AppDimens
import app.ui.theme.ThemeTypography

/**
 * 原生广告外观：颜色、字体、尺寸。
 */
data class NativeAdAppearance(
    val colors: AppColors,
    val type: ThemeTypography,
    val dimens: AppDimens,
)

/*
 * Holds the state helpers and small composables for the shop screens. Title and subtitle text live
 * in `MutableState<String>` objects seeded from a `ShopAddress`; callers then read and write them
 * through these getters and setters. Boolean flags are switched through `setBooleanState` or
 * `writeBooleanFlag`. `ShopGallery` pages through image strings, `ShopImage` frames a cover, and
 * `ShopImagePlaceholder` draws a tinted icon.
 */
package app.ui.shop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.model.ShopAddress
import locals.LocalAppTheme
import app.ui.components.AppColorRole
import components.AppIcons
import app.ui.components.ConfiguredIcon
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens

/**
 * These lists are always empty; `getGalleryItems`, `getPlaceholderItems` and `getEmptyItems`
 * return them as they are.
 */
val addressItems: List<String> = emptyList()

val categoryList: List<String> = emptyList()


val emptyItems: List<String> = emptyList()

/**
 * `resetShopFlag` and `enableShopFlag` both go through `setBooleanState` and differ only in the
 * value, while `enableFlagState` uses `writeBooleanFlag` instead.
 */
fun resetShopFlag(state: MutableState<Boolean>) {
    setBooleanState(state, false)
}

fun setTitleState(state: MutableState<String>, text: String) {
    storeText(state, text)
}


@Composable
fun ShopGallery(list: List<String>) {
    // Only the exact value "cover" for `gallery_fit` selects `Crop` below; any other value gives
    // `Fit`.
    val productSettings = LocalAppTheme.current.getPage("shop_product")
    val ratio = galleryRatio()
    // With three items the pages are 0 to 2; with an empty list one page still shows, and
    // `getOrNull(0)` hands `ImageWithScale` a null.
    HorizontalPager(
        state = rememberPagerState(
            initialPage = 0,
            initialPageOffsetFraction = 0f,
            pageCount = { galleryPageCount(list) }
        ),
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(ratio)
            .testTag("shop-product-gallery"),
    ) { page ->
        ImageWithScale(
            list.getOrNull(page),
            Modifier.fillMaxSize(),
            scale = if (productSettings.readString("gallery_fit") == "cover") ContentScale.Crop else ContentScale.Fit,
            flag3 = true,
        )
    }
}

fun enableShopFlag(state: MutableState<Boolean>) {
    setBooleanState(state, true)
}

fun getEmptyItems(): List<String> = emptyItems

fun setStateText2(state: MutableState<String>, text: String) {
    state.value = text
}

// 至少保留一页，列表为空时也能渲染。
fun galleryPageCount(list: List<String>): Int = list.size.coerceAtLeast(1)

fun noOpAction2() {}

fun getGalleryItems(): List<String> = addressItems


fun enableFlagState(state: MutableState<Boolean>) {
    writeBooleanFlag(state, true)
}

fun getPlaceholderItems(): List<String> = categoryList


@Composable
fun ShopImage(text: String, size: Dp) {
    // Clipping the box rounds the corners of the cover that fills it, with
    // `SizeTokens.listItemGap` as the radius.
    Box(
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(SizeTokens.listItemGap)),
        contentAlignment = Alignment.Center,
    ) {
        ShopCover(text, Modifier.fillMaxSize(), true)
    }
}

fun toShopProduct(text: String): AppColorRole = statusTone(text)

/**
 * Writes directly, as `setStateText2` does, whereas `setTitleState` goes through `storeText`.
 */
fun setSubtitleState(state: MutableState<String>, text: String) {
    state.value = text
}

@Composable
fun ShopImagePlaceholder(size: Dp = 36.dp) {
    val vector = AppIcons.placeholderIcon
    val tint = AppTheme.colors.iconTint
    // `requiredSize` keeps the icon at `size` (36dp by default) even when the parent's constraints
    // differ.
    ConfiguredIcon.drawIcon(vector, null, Modifier.requiredSize(size), tint)
}

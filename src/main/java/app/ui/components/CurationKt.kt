/*
 * Renders catalog cards for reading entries and shop products, plus a category filter row, in
 * Jetpack Compose. Article cards go through a private skeleton that places a cover and an info
 * column either side by side or stacked, and leaves a slot for a footer. Product cards follow the
 * same cover-plus-info pattern but build their own layout. They overlay stock-derived tags on the
 * cover and add an exchange button whose enabled state follows the stock status. Covers load
 * through Coil when the URL resolves, and otherwise show a text label.
 */
package app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.config.CurrencyUnit

import coil.compose.AsyncImage

import app.model.ReadingEntry
import app.model.ShopProduct
import app.model.StockStatus

import app.ui.theme.AppDimens
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens

/** 分类筛选按钮组：默认以各选项的下标作为 keys。 */
@Composable
fun CurationCategoryButtons(
    options: List<String>, selected: Int, onSelect: (Int) -> Unit, keys: List<Int> = options.indices.toList(),
) {
    // Keys pass through unchanged. For options ["A","B","C"] the default keys are [0,1,2], so they
    // must stay the same length as options when supplied.
    FilterRow(options, selected, onSelect, keys = keys)
}

/** 封面：地址可解析时加载图片，否则显示「暂无封面」。 */
@Composable
private fun CurationCover(url: String?, fillBounds: Boolean, modifier: Modifier) {
    val img = imagePlaceholder("image", name = "cover")
    // The box carries the placeholder modifier and centers its content, so the no-cover label sits
    // in the middle.
    Box(modifier.withPlaceholder(img), contentAlignment = Alignment.Center) {
        // Only a null result switches to the text label. Any non-null value goes to Coil as the
        // image model.
        val u = CurrencyUnit.resolveUrl(url, true)
        if (u == null) AppText("暂无封面", color = AppTheme.colors.textColor(), style = AppTheme.type.captionStyle())
        else {
            // FillBounds stretches the image to the box and ignores its ratio, while Crop keeps
            // the ratio and trims the overflow.
            AsyncImage(
                model = u, contentDescription = null,
                placeholder = CoverPlaceholders.loading, error = CoverPlaceholders.noCover, fallback = CoverPlaceholders.noCover,
                contentScale = if (fillBounds) ContentScale.FillBounds else ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

/** 文章目录卡：标题、封面，底部为分类名与浏览量。 */
@Composable
fun CurationDirectoryArticle(
    entry: ReadingEntry, horizontal: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier, heroTag: String = "card",
) = CurationDirectoryCard(entry.title, entry.coverUrl, horizontal, false, modifier, onClick, heroTag) {
    // The category name takes weight 1f, so it is the part that ellipsizes on narrow cards and the
    // view count keeps its full width.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(SizeTokens.spaceXs), verticalAlignment = Alignment.CenterVertically) {
        // A null category renders as an empty string, so the row layout stays the same.
        AppText(entry.categoryName.orEmpty(), Modifier.weight(1f), color = AppTheme.colors.textColor(), style = AppTheme.type.labelStyle(), maxLines = 1, overflow = TextOverflow.Ellipsis)
        // 图标与数字合并为一条无障碍描述
        Row(Modifier.clearAndSetSemantics { contentDescription = "浏览量 ${entry.viewCount.withCommas()} 次" }, horizontalArrangement = Arrangement.spacedBy(SizeTokens.spaceXxs), verticalAlignment = Alignment.CenterVertically) {
            // The icon needs no description because the parent row replaces all child semantics.
            ConfiguredIcon(AppIcons.visibility(), null, Modifier.size(SizeTokens.screenPadding), AppTheme.colors.textColor())
            // The same withCommas formatting as the spoken description keeps the shown and spoken
            // numbers identical.
            AppText(entry.viewCount.withCommas(), color = AppTheme.colors.textColor(), style = AppTheme.type.labelStyle())
        }
    }
}

/**
 * 卡片骨架：封面 + 标题 + extra 槽，外覆 AppCard。
 * horizontal=true 时封面 60dp 固边、信息区横向占满剩余宽度；否则封面 1:1 撑满宽度，信息区在下方。
 */
@Composable
private fun CurationDirectoryCard(
    title: String, coverUrl: String?, horizontal: Boolean, fillBounds: Boolean, modifier: Modifier,
    onClick: () -> Unit, heroTag: String, extra: @Composable () -> Unit,
) {
    AppCard(modifier, heroTag = heroTag, onClick = onClick, kind = "media") {
        // Cover and info are lambdas, so one definition serves both the Row and the stacked
        // arrangement.
        val cover: @Composable () -> Unit = {
            CurationCover(coverUrl, fillBounds, if (horizontal) Modifier.size(60.dp) else Modifier.fillMaxWidth().aspectRatio(1f))
        }
        // The caller's modifier decides sizing: weight(1f) beside the cover fills the remaining
        // width, and fillMaxWidth applies when stacked.
        val info: @Composable (Modifier) -> Unit = { textModifier ->
            Column(textModifier.padding(SizeTokens.spaceS), verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceXs)) {
                // In vertical mode minLines 2 reserves two title lines, so grid cards keep equal
                // heights whatever the title length.
                AppText(title, color = AppTheme.colors.titleColor(), style = AppTheme.type.titleStyle(), maxLines = 2, minLines = if (horizontal) 1 else 2, overflow = TextOverflow.Ellipsis)
                extra()
            }
        }
        // When stacked, the two pieces are emitted without a wrapper, so their vertical order
        // relies on how AppCard lays out its content.
        if (horizontal) {
            Row(verticalAlignment = Alignment.CenterVertically) { cover(); info(Modifier.weight(1f)) }
        } else { cover(); info(Modifier.fillMaxWidth()) }
    }
}

/**
 * 商品目录卡：封面左上角叠加标签（已兑完 / 可兑 / 推荐），下方为标题、价格与兑换按钮。
 * openMonetary 默认与 onClick 相同。
 */
@Composable
fun CurationDirectoryProduct(
    product: ShopProduct, horizontal: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier, heroTag: String = "card",
    stock0: Int?, openMonetary: () -> Unit = onClick,
) {
    // The stock status is derived once from the optional stock0 and drives the tags, the button
    // label and its enabled state.
    val alt = AppTheme.colors; val st = product.stockStatus(stock0)
    val tips = buildList {
        // Sold out suppresses the other tags. A recommended sold-out product shows only 已兑完, while
        // an exchangeable recommended one shows 可兑 then 推荐.
        if (st == StockStatus.SOLD_OUT) add("已兑完") else {
            if (st.canExchange()) add("可兑")
            if (product.isRecommended) add("推荐")
        }
    }
    AppCard(modifier, heroTag = heroTag, onClick = onClick, kind = "media") {
        val cover: @Composable () -> Unit = {
            Box(if (horizontal) Modifier.size(96.dp) else Modifier.fillMaxWidth().aspectRatio(4f / 3f)) {
                // matchParentSize makes the cover take the Box size (96dp square or 4:3) without
                // changing it, so the tag column overlays the image.
                CurationCover(product.cover, true, Modifier.matchParentSize())
                Column(Modifier.align(Alignment.TopStart).padding(SizeTokens.spaceXs), verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceXxs)) {
                    for (tip in tips) {
                        // The recommended tag is recognised by its literal text, so changing that
                        // string requires changing both color checks.
                        AppText(
                            tip,
                            Modifier.background(if (tip == "推荐") alt.accentBackground() else alt.tagBackground(), RoundedCornerShape(SizeTokens.radiusSm))
                                .padding(horizontal = SizeTokens.tagPaddingX, vertical = SizeTokens.spaceXxs / 2),
                            color = if (tip == "推荐") alt.accentColor() else alt.tagTextColor(),
                            style = AppTheme.type.labelStyle(), maxLines = 1,
                        )
                    }
                }
            }
        }
        val info: @Composable (Modifier) -> Unit = { textModifier ->
            Column(textModifier.padding(horizontal = SizeTokens.spaceS, vertical = SizeTokens.spaceXs), verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceXs)) {
                // The two lines are always reserved here, in both layouts, so prices and buttons
                // line up across product cards.
                AppText(product.title, color = alt.titleColor(), style = AppTheme.type.titleStyle(), maxLines = 2, minLines = 2, overflow = TextOverflow.Ellipsis)
                // The visible price uses the shortened formatWan text, while stateDescription
                // gives screen readers the plain value with the same unit.
                AppText(product.coinPrice.formatWan() + " ${CurrencyUnit.unitLabel()}", Modifier.semantics { stateDescription = "${product.coinPrice.plainStateDescription} ${CurrencyUnit.unitLabel()}" }, color = alt.accentColor(), style = AppTheme.type.titleStyle(), maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Tapping calls openMonetary, not onClick, unless the caller left the default. The
                // button is disabled whenever the status cannot exchange.
                AppBlockButton(st.label, onClick = openMonetary, size = ButtonSize.Sm, enabled = st.canExchange())
            }
        }
        if (horizontal) {
            Row(verticalAlignment = Alignment.CenterVertically) { cover(); info(Modifier.weight(1f)) }
        } else { cover(); info(Modifier.fillMaxWidth()) }
    }
}

/** 目录组件使用的尺寸。 */
@Composable
fun curationDimens(): AppDimens = AppTheme.dimens

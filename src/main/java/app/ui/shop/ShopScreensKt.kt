/*
 * Renders a shop product page as one composable that picks one of several exclusive views from
 * CheckoutState: a pending-confirmation view, the checkout sheet, or the product page in its
 * loading, error or loaded form. Early returns set the priority: pending confirmation wins over
 * everything, then the open checkout, then the product page. The login dialog has no return, so it
 * draws over the checkout or the product page. Only two flags live here, whether checkout is open
 * and whether the share sheet shows; all other changes go out through the callbacks. LocalUiConfig
 * supplies the header title and the gap between sections. Below the screen stand the pieces it draws:
 * the gallery, the summary card with its label pills and the detail body of text and image parts
 * (a product detail body built from an ordered list of text and image blocks; ShopDetailBody walks
 * the blocks in order), and the cover image they frame.
 */
package app.ui.shop

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import ads.core.BannerContainer
import androidx.compose.foundation.layout.ColumnScope
import app.ui.components.AppButton
import app.ui.components.AppCard
import app.ui.components.AppIcons
import app.ui.components.AppNavBar
import app.ui.components.ButtonStyle
import app.ui.components.ErrorState
import app.ui.components.NativeAdArea
import app.ui.components.AppNavAction
import app.ui.components.ScrollColumn
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.fromHtml
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import app.model.ShopProduct
import app.ui.components.AppText
import app.ui.components.AppText2
import app.ui.components.ConfiguredIcon
import app.ui.components.formatPlain
import app.ui.components.formatPlain as formatSpoken
import app.ui.components.formatWan
import app.ui.components.LocalShopStyle
import app.config.CurrencyUnit
import coil.compose.AsyncImage
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest

/**
 * openCheckout only seeds the checkout flag on first composition. Later changes to it are ignored,
 * because the flag is then held by rememberSaveable.
 */
@Composable
internal fun ShopProductScreen(
    state: CheckoutState,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onSelectAddress: (String) -> Unit,
    onQuantity: (Int) -> Unit,
    onExchange: () -> Unit,
    onDismissBindPrompt: () -> Unit,
    onOpenWechatLogin: () -> Unit,
    onOpenAddresses: () -> Unit,
    onOpenOrders: () -> Unit,
    onShowNative: (BannerContainer) -> Unit,
    onNativeAdClose: () -> Unit = {},
    onNativeAdAttach: (BannerContainer) -> Unit = {},
    onMessage: (String) -> Unit = {},
    openCheckout: Boolean = false,
    onNativeAdEvent: (BannerContainer) -> Unit = {},
    onSelectVoucher: (String?) -> Unit = {},
) {
    val product = state.product
    val context = LocalContext.current
    val colors = AppTheme.colors

    // rememberSaveable keeps the flag across configuration changes and saved-state restore, so an
    // open checkout survives a rotation.
    var showCheckout by rememberSaveable { mutableStateOf(openCheckout) }
    // A finished exchange closes the checkout sheet
    LaunchedEffect(state.resultMessage) {
        // The effect restarts only when resultMessage changes. Receiving the same non-null message
        // twice in a row does not close a checkout that was reopened in between.
        if (state.resultMessage != null) {
            showCheckout = false
        }
    }

    // While a confirmation is pending, this view replaces the whole screen. The return below also
    // skips the login dialog and the checkout.
    if (state.pendingConfirmation) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Transparent)
        ) {
            AppNavBar(
                title = "\u786e\u8ba4\u5151\u6362\u7ed3\u679c",
                modifier = Modifier.testTag("shop-screens.shop-product-screen.header"),
                onBack = onBack
            )
            ScrollColumn(
                modifier = Modifier.padding(
                    start = AppTheme.dimens.gutterStart,
                    end = AppTheme.dimens.gutterEnd
                )
            ) {
                AppCard(testTag = "shop-screens.shop-product-screen.card") {
                    ExchangeResultContent(colors)
                }
                Spacer(modifier = Modifier.height(SizeTokens.spaceL))
                // During confirming, the button is disabled and shows its loading form, so
                // onExchange cannot fire twice for the same confirmation.
                AppButton(
                    text = if (state.confirming) "\u786e\u8ba4\u4e2d\u2026" else "\u786e\u8ba4\u539f\u5151\u6362\u7ed3\u679c",
                    onClick = onExchange,
                    enabled = !state.confirming,
                    loading = state.confirming
                )
                Spacer(modifier = Modifier.height(SizeTokens.spaceL))
                // The orders button is also disabled while confirming, so the user cannot leave
                // mid-request.
                AppButton(
                    text = "\u67e5\u770b\u5151\u6362\u8ba2\u5355",
                    onClick = onOpenOrders,
                    style = ButtonStyle.Ghost,
                    enabled = !state.confirming
                )
            }
        }
        return
    }

    // The confirm action clears the prompt flag through onDismissBindPrompt before
    // onOpenWechatLogin, so the dialog does not show again when the user comes back.
    if (state.requireLogin) {
        AppDialog(
            title = "\u5148\u767b\u5f55",
            message = BindPrompt.message(),
            onConfirm = {
                onDismissBindPrompt()
                onOpenWechatLogin()
            },
            onDismiss = onDismissBindPrompt,
            confirmText = "\u53bb\u767b\u5f55",
            dismissText = "\u7a0d\u540e"
        )
    }

    // showCheckout is not reset while product is null. If the flag is already true, the sheet
    // appears as soon as the product loads.
    if (showCheckout && product != null) {
        // Both this back handler and the close callback below ignore the request while confirming,
        // so the sheet stays up until the exchange finishes.
        BackHandler {
            if (!state.confirming) showCheckout = false
        }
        // The arguments are positional, so their order must match ShopCheckoutScreen's parameter
        // list.
        ShopCheckoutScreen(
            state,
            {
                if (!state.confirming) showCheckout = false
            },
            onSelectAddress,
            onQuantity,
            onExchange,
            onOpenAddresses,
            onRetry,
            onSelectVoucher
        )
        return
    }

    // The key is the product id, so moving to another product hides the share sheet. The remember
    // sits after the early returns, so the slot leaves composition whenever those views show, and
    // the flag comes back false.
    var showShare by remember(product?.id) { mutableStateOf(false) }
    if (showShare && product != null) {
        ShareSheet(
            type = "product",
            id = product.id,
            onDismiss = { showShare = false }
        )
    }
    // One lambda serves both the action map and the share icon, so both paths open the same sheet.
    val onShare = { showShare = true }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Transparent),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        AppNavBar(
            title = LocalUiConfig.current.section("shop_product").string("page_title"),
            modifier = Modifier.testTag("shop-product-header"),
            onBack = onBack,
            menus = listOfNotNull(
                if (product != null && !state.loading && state.errorMessage == null) "share" to onShare else null,
                "orders" to onOpenOrders
            ).toMap()
        ) {
            AppNavAction(AppIcons.share, "\u5206\u4eab\u5546\u54c1", onShare)
            AppNavAction(AppIcons.orders, "\u5151\u6362\u8ba2\u5355", onOpenOrders)
        }
        // The skeleton shows only on a first load with no product. A reload while a product is
        // already present falls through to the loaded page.
        if (state.loading && product == null) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            ) {
                ScrollColumn(horizontalPadding = 0.dp) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(shopGalleryRatio())
                            .background(colors.placeholder)
                            .testTag("shop-product-gallery")
                    )
                    Column(
                        modifier = Modifier.padding(
                            start = AppTheme.dimens.gutterStart,
                            end = AppTheme.dimens.gutterEnd
                        )
                    ) {
                        Spacer(modifier = Modifier.height(SizeTokens.spaceM))
                        Skeleton(SkeletonType.Detail)
                    }
                }
            }
            // The copy clears errorMessage so the bottom bar shows no error during the skeleton.
            // Its checkout action is a no-op because there is nothing to buy yet.
            ShopProductBottomBar(state.copy(error = null), {}, onRetry)
        } else if (product == null) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            ) {
                ErrorState(
                    message = state.errorMessage ?: "\u5546\u54c1\u52a0\u8f7d\u5931\u8d25",
                    onRetry = onRetry,
                    modifier = Modifier.fillMaxSize()
                )
            }
        } else {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            ) {
                ScrollColumn(horizontalPadding = 0.dp) {
                    val images = product.images
                    // A product with no images still gets a one-image gallery built from its
                    // cover.
                    ShopGallery(if (images.isEmpty()) listOfNotNull(product.cover) else images)
                    Column(
                        modifier = Modifier.padding(
                            start = AppTheme.dimens.gutterStart,
                            end = AppTheme.dimens.gutterEnd
                        )
                    ) {
                        Spacer(modifier = Modifier.height(SizeTokens.spaceM))
                        AppCard(
                            contentPadding = PaddingValues(
                                horizontal = AppTheme.dimens.cardPadding,
                                vertical = SizeTokens.spaceM
                            ),
                            testTag = "shop-screens.shop-product-screen.card-2"
                        ) {
                            ShopProductSummary(product)
                        }
                        // The gap comes from config key section_gap in whole dp. Its default is
                        // spaceM's value truncated to an Int, so 12.5.dp would become 12.dp.
                        Spacer(
                            modifier = Modifier.height(
                                LocalUiConfig.current.section("shop_product")
                                    .int("section_gap", SizeTokens.spaceM.value.toInt()).dp
                            )
                        )
                        AppCard(
                            contentPadding = PaddingValues(
                                horizontal = AppTheme.dimens.cardPadding,
                                vertical = SizeTokens.spaceM
                            ),
                            testTag = "shop-screens.shop-product-screen.card-3"
                        ) {
                            ProductExchangeContent(colors, state, onRetry, product)
                        }
                        NativeAdArea(
                            state.nativeAd,
                            onShowNative,
                            Modifier.testTag("shop-product-native-ad"),
                            SizeTokens.spaceL,
                            onNativeAdClose,
                            onNativeAdAttach,
                            onNativeAdEvent
                        )
                        // Detail text falls back to the description, then to a placeholder
                        val paragraphs = remember(product.detail, product.description) {
                            // The remember is keyed on both texts, so the split is redone only
                            // when one of them changes. Example: detail "  " is blank and
                            // description "Soft" is not, so "Soft" is split.
                            var text = product.detail
                            if (text.isBlank()) {
                                text = product.description
                                if (text.isBlank()) {
                                    // Because of this placeholder, the text passed to
                                    // parseDetailParts is never blank.
                                    text = "\u6682\u65e0\u8be6\u60c5"
                                }
                            }
                            parseDetailParts(text)
                        }
                        // The empty check guards against parseDetailParts returning no parts,
                        // so no stray gap is drawn.
                        if (paragraphs.isNotEmpty()) {
                            Spacer(
                                modifier = Modifier.height(
                                    LocalUiConfig.current.section("shop_product")
                                        .int("section_gap", SizeTokens.spaceM.value.toInt()).dp
                                )
                            )
                            ShopDetailBody(paragraphs)
                        }
                    }
                }
            }
            // Here the bar gets the full state, including any errorMessage, and its action opens
            // the checkout sheet.
            ShopProductBottomBar(state, { showCheckout = true }, onRetry)
        }
    }
}

/**
 * Group 1 captures the src value, with quotes optional: for <img class="a" src='x.png'> it yields
 * x.png, and an unquoted value stops at whitespace, a quote or '>'.
 */
internal val shopTheme: Regex = Regex("<img\\b[^>]*?\\bsrc\\s*=\\s*[\"']?([^\"'\\s>]+)[\"']?[^>]*>", RegexOption.IGNORE_CASE)

// Matches any opening or closing HTML tag.
internal val htmlTagRegex: Regex = Regex("</?[a-zA-Z][^>]*>")

/**
 * Shows s1 on a single line in a rounded, tinted pill. Padding is applied after the background, so
 * the tint also covers the padded area around the text.
 */
@Composable
fun ProductTag(
    s1: String
) {
    val colors = AppTheme.colors
    Box(
        modifier = Modifier
            .background(
                color = colors.tagBackground,
                shape = RoundedCornerShape(SizeTokens.instance.adCornerNews)
            )
            .padding(horizontal = 7.dp, vertical = 3.dp),
        contentAlignment = Alignment.TopStart
    ) {
        AppText(
            text = s1,
            color = colors.textSecondary,
            maxLines = 1,
            style = AppTheme.typography.caption,
        )
    }
}

@Composable
fun ShopCover(
    imageUrl: String,
    modifier: Modifier = Modifier,
    thumbnail: Boolean = false,
    compact: Boolean = false,
    contentScale: ContentScale = ContentScale.Crop,
    thumbnailPlaceholder: Boolean = false,
) {
    val colors = AppTheme.colors
    // The background sits under every branch, so it shows while an image loads or after it fails.
    Box(
        modifier = modifier.background(colors.coverBackground),
        contentAlignment = Alignment.Center,
    ) {
        // A null result means there is no image to load, which selects the icon branch.
        val resolvedUrl = ImageUrls.resolve(imageUrl, thumbnail)
        if (resolvedUrl == null) {
            // No image available: show a fallback icon sized for the layout
            app.ui.components.ConfiguredIcon(
                app.ui.components.AppIcons.ImageIcon(),
                null,
                Modifier.size((if (compact) 24 else 72).dp),
                if (compact) colors.secondaryText else colors.mutedIcon,
            )
        } else if (thumbnailPlaceholder) {
            val context = LocalContext.current
            // The thumbnail's cached image stands in while the requested image loads
            val request = remember(context, resolvedUrl, imageUrl) {
                ImageRequest.Builder(context)
                    .data(resolvedUrl)
                    .placeholderMemoryCacheKey(ImageUrls.resolve(imageUrl, true))
                    .crossfade(false)
                    .build()
            }
            AsyncImage(request, null, Modifier.fillMaxSize(), contentScale = contentScale)
        } else {
            // The empty loading and error slots draw nothing, leaving the cover background
            // visible.
            SubcomposeAsyncImage(
                resolvedUrl,
                null,
                Modifier.fillMaxSize(),
                loading = {},
                error = {},
                contentScale = contentScale,
            )
        }
    }
}


@Composable
fun ShopDetailBody(blocks: List<DetailPart>) {
    val colors = AppTheme.colors
    // The gap between blocks comes from the "detail_image_gap" key of the "shop_product" config
    // section, read as dp, so a value of 8 puts 8.dp between every pair of blocks, text or image
    // alike.
    val config = LocalUiConfig.current.section("shop_product")
    Column(verticalArrangement = Arrangement.spacedBy(config.dimension("detail_image_gap").dp), horizontalAlignment = Alignment.Start) {
        // Blocks render in list order, and an empty list yields an empty Column.
        blocks.forEach { block ->
            when (block) {
                is DetailPart.Text -> AppText2(
                    // HTML blocks show their links underlined in the brand color.
                    text = if (block.isHtml) {
                        // Only blocks flagged isHtml are parsed; other text is wrapped as is, so
                        // any markup in it appears literally.
                        AnnotatedString.fromHtml(
                            block.text,
                            linkStyles = TextLinkStyles(
                                style = SpanStyle(color = colors.brand, textDecoration = TextDecoration.Underline),
                            ),
                        )
                    } else {
                        AnnotatedString(block.text)
                    },
                    color = colors.textBody,
                    style = AppTheme.textStyles.body,
                )
                is DetailPart.Image -> ShopDetailImage(block.url)
            }
        }
    }
}

@Composable
fun ShopDetailImage(url: String) {
    val colors = AppTheme.colors
    // A null result means the URL could not be resolved, so no load is attempted and the
    // placeholder is shown directly.
    val image = ImageUrls.resolve(url)
    val shape = RoundedCornerShape(SizeTokens.listItemGap)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.surfaceMuted)
    ) {
        // The Box's muted background and clipped corners frame both the placeholder and the loaded
        // image.
        if (image == null) {
            ShopDetailImageFallback()
        } else {
            // The loading and error slots reuse the same placeholder, so an unresolved,
            // still-loading or failed image all look alike; FillWidth scales the image to the full
            // width.
            SubcomposeAsyncImage(
                model = image,
                contentDescription = null,
                modifier = Modifier.fillMaxWidth(),
                loading = { ShopDetailImageFallback() },
                error = { ShopDetailImageFallback() },
                contentScale = ContentScale.FillWidth,
            )
        }
    }
}


@Composable
fun ShopGallery(list: List<String>) {
    // Only the exact value "cover" for `gallery_fit` selects `Crop` below; any other value gives
    // `Fit`.
    val productSettings = LocalShopStyle.current.getPage("shop_product")
    val ratio = shopGalleryRatio()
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

// 至少保留一页，列表为空时也能渲染。
fun galleryPageCount(list: List<String>): Int = list.size.coerceAtLeast(1)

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

@Composable
fun ShopImagePlaceholder(size: Dp = 36.dp) {
    val vector = AppIcons.placeholderIcon
    val tint = AppTheme.colors.iconTint
    // `requiredSize` keeps the icon at `size` (36dp by default) even when the parent's constraints
    // differ.
    ConfiguredIcon(vector, null, Modifier.requiredSize(size), tint)
}


@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ShopProductSummary(product: ShopProduct) {
    val c = AppTheme.colors
    Column(Modifier.testTag("shop-product-summary"), verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceXs)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(SizeTokens.spaceS),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives the price group all the width the badge does not use, which pushes
            // the badge to the row's end.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.Bottom
            ) {
                // The stateDescription gives accessibility services a spoken price followed by the
                // coin unit, separate from the formatWan text shown on screen.
                AppText(
                    formatWan(product.coinPrice),
                    Modifier.semantics { stateDescription = "${formatSpoken(product.coinPrice)} ${CurrencyUnit.coinUnit}" },
                    AppTheme.colors.priceText,
                    style = AppTheme.type.price
                )
                // Bottom alignment together with this 3dp padding raises the smaller unit text a
                // little above the bottom edge of the larger price.
                AppText(CurrencyUnit.coinUnit, style = AppTheme.type.priceUnit, color = c.priceUnitText, modifier = Modifier.padding(bottom = 3.dp))
            }
            // Without the recommended flag no badge is drawn and the price group fills the row
            // alone.
            if (product.isRecommended)
                Box(
                    Modifier.background(c.accent, RoundedCornerShape(SizeTokens.hairlineGap)).padding(horizontal = 6.dp, vertical = 2.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    AppText("精选", color = c.surfaceRaised, style = AppTheme.type.caption)
                }
        }
        AppText(
            product.title,
            Modifier.testTag("shop-product-title"),
            c.onSurface,
            style = AppTheme.type.heading.copy(
                fontWeight = AppTheme.type.emphasis.fontWeight,
                lineHeight = AppTheme.type.body.lineHeight
            )
        )
        // A blank description, whether empty or only whitespace, draws nothing, so no spaced-out
        // empty text appears.
        if (product.description.isNotBlank())
            AppText(product.description, Modifier.testTag("shop-product-description"), c.priceUnitText, style = AppTheme.type.priceUnit, maxLines = 4, overflow = TextOverflow.Ellipsis)
        FlowRow(
            modifier = Modifier.testTag("shop-product-meta"),
            horizontalArrangement = Arrangement.spacedBy(SizeTokens.spaceXxxs),
            verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceXxxs)
        ) {
            // A virtual product gets a no-shipping-address label, while a physical one shows its
            // stock count through formatPlain.
            ProductTag(if (product.isVirtual) "虚拟好物" else "实物好物")
            ProductTag(if (product.isVirtual) "无需收货地址" else "库存 ${formatPlain(product.stock)}")
        }
    }
}

// Text matching the preformatted pattern is only trimmed; other text is trimmed line by line
// with empty lines dropped. Parts that hold nothing besides that pattern are skipped.
fun addDetailPart(parts: MutableList<DetailPart>, text: String) {
    val regex = htmlTagRegex
    // Only one regex match anywhere in the text keeps the whole text as a single trimmed block,
    // with its inner line layout left as it is.
    val preformatted = regex.containsMatchIn(text)
    val content = if (preformatted) {
        text.trim().toString()
    } else {
        // Each line is trimmed on its own, so indentation is lost, and only lines that isNonEmpty
        // accepts are joined back with newlines.
        text.lineSequence()
            .map { it.trim() }
            .filter { isNonEmpty(it) }
            .joinToString("\n")
    }
    // Every pattern match is removed before the blank check. Content made only of matches and
    // whitespace therefore adds no part.
    if (regex.replace(content, "").isNotBlank()) {
        parts.add(DetailPart(content, preformatted))
    }
}


@Composable
internal fun ShopDetailImageFallback() {
    // The height follows the width at 3:4, e.g. 360dp wide gives 270dp high, with the placeholder
    // centred.
    Box(modifier = Modifier.fillMaxWidth().aspectRatio(4f / 3f), contentAlignment = Alignment.Center) {
        ShopImagePlaceholder()
    }
}


// Splits a product detail text into plain parts and the images matched by shopTheme
fun parseDetailParts(detail: String): List<DetailPart> {
  // Blank input yields no parts at all, not even a whitespace text part.
  if (detail.isBlank()) {
    return emptyList()
  }
  val parts = ArrayList<DetailPart>()
  var start = 0
  for (match in shopTheme.findAll(detail)) {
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
  val ratio = LocalUiConfig.current.section("shop_product").string("gallery_ratio")
  // Any unset or unrecognized value gives 1.0.
  return if (ratio == "landscape") 1.3333334f else if (ratio == "wide") 1.5f else 1.0f
}

/*
 * Renders a shop product page as one composable that picks one of several exclusive views from
 * CheckoutState: a pending-confirmation view, the checkout sheet, or the product page in its
 * loading, error or loaded form. Early returns set the priority: pending confirmation wins over
 * everything, then the open checkout, then the product page. The login dialog has no return, so it
 * draws over the checkout or the product page. Only two flags live here, whether checkout is open
 * and whether the share sheet shows; all other changes go out through the callbacks. LocalUiConfig
 * supplies the header title and the gap between sections.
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
import app.ui.components.AppNavAction as NavBarAction
import app.ui.components.ScrollColumn
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens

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
            NavBarAction(AppIcons.share, "\u5206\u4eab\u5546\u54c1", onShare)
            NavBarAction(AppIcons.orders, "\u5151\u6362\u8ba2\u5355", onOpenOrders)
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
                            .aspectRatio(galleryAspectRatio())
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
                    ProductGallery(if (images.isEmpty()) listOf(product.cover) else images)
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
                            ProductHeaderContent(product)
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
                                    // splitParagraphs is never blank.
                                    text = "\u6682\u65e0\u8be6\u60c5"
                                }
                            }
                            splitParagraphs(text)
                        }
                        // The empty check guards against splitParagraphs returning no paragraphs,
                        // so no stray gap is drawn.
                        if (paragraphs.isNotEmpty()) {
                            Spacer(
                                modifier = Modifier.height(
                                    LocalUiConfig.current.section("shop_product")
                                        .int("section_gap", SizeTokens.spaceM.value.toInt()).dp
                                )
                            )
                            ProductDetailParagraphs(paragraphs)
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

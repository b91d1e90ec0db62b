/*
 * Renders the checkout screen for exchanging one product for currency or a voucher, reading
 * everything from CheckoutState and holding no state of its own. A header sits above a weighted
 * scroll area of cards: an address card only for physical goods, then the item row, voucher
 * content, fee detail and a notice. A fixed bottom bar shows the amount payable and the submit
 * button. Every user action goes out through the callbacks, so the caller updates the state and
 * the screen recomposes.
 */
package app.ui.shop

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.config.CurrencyUnit
import app.ui.components.ActionBar
import app.ui.components.AppBlockButton
import app.ui.components.AppCard
import app.ui.components.AppText
import app.ui.components.ScrollColumn
import app.ui.components.formatPlain
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens

/**
 * The voucher callbacks default to no-ops, so callers without voucher support can leave them out.
 */
@Composable
fun ShopCheckoutScreen(
    state: CheckoutState,
    onBack: () -> Unit,
    onSelectAddress: (String) -> Unit,
    onQuantity: (Int) -> Unit,
    onExchange: () -> Unit,
    onOpenAddresses: () -> Unit,
    onOpenVouchers: () -> Unit = {},
    onVoucherSelect: (String?) -> Unit = {},
) {
    // With no product nothing is drawn, not even the back handler, so system back is not
    // intercepted until a product is present.
    val product = state.product ?: return
    // System back and the action bar's back arrow both call the same onBack.
    BackHandler(onBack = onBack)
    Column(
        modifier = Modifier.fillMaxSize().background(Color.Transparent),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ActionBar(
            title = "确认兑换",
            onBack = onBack,
        )

        // weight(1f) gives the scroll area all height the header and bottom bar leave, which keeps
        // the pay bar pinned at the bottom instead of scrolling away.
        ScrollColumn(
            modifier = Modifier
                .weight(1f)
                .padding(start = AppTheme.dimens.iconLg, end = AppTheme.dimens.minTapTarget),
        ) {
        // 虚拟商品无需收货地址，实体商品才展示地址卡片
        if (!product.isVirtual) {
            AppCard(
                testTag = "shop-screens.shop-checkout-screen.card",
            ) {
                CheckoutCardContent(
                    state = state,
                    onItemClick = { index -> state.addresses.getOrNull(index)?.let { onSelectAddress(it.id) } },
                    onSubmit = onOpenAddresses,
                )(this)
            }
            // The spacer sits inside the physical-goods branch, so virtual products get no extra
            // gap before the item card.
            Spacer(Modifier.height(SizeTokens.spaceS))
        }

        AppCard(
            testTag = "shop-screens.shop-checkout-screen.card-2",
        ) {
            CheckoutItemRow(
                state = state,
                onSelect = onQuantity,
                product = product,
            )(this)
        }
        Spacer(Modifier.height(SizeTokens.spaceS))
        AppCard {
            with(CheckoutContentRenderer(
                state = state,
                onSelect = onVoucherSelect,
                onRetry = onOpenVouchers,
            )) { renderContent() }
        }

        Spacer(Modifier.height(SizeTokens.spaceS))
        AppCard {
            with(CheckoutFeeDetailRenderer(
                state = state,
                onRetry = onOpenVouchers,
            )) { renderFeeDetails() }
        }

        Spacer(Modifier.height(SizeTokens.spaceS))
        // The notice depends on appliedVoucher, not voucherId, so a chosen but unusable voucher
        // still shows the currency-deduction wording.
        AppText(
            text = if (state.appliedVoucher != null) {
                "本次兑换无需补付${CurrencyUnit.unitName()}，不重复扣营销账户。"
            } else {
                "确认后扣除${CurrencyUnit.unitName()}，库存、余额及发货地区以服务端核验结果为准。"
            },
            style = AppTheme.type.body,
            color = AppTheme.colors.textPrimary,
        )
        }

        // 付款金额展示在底部操作栏上方
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(AppTheme.colors.background)
                .navigationBarsPadding()
                .padding(start = AppTheme.dimens.iconLg, top = 16.dp, end = AppTheme.dimens.minTapTarget, bottom = 16.dp),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = SizeTokens.spaceXs),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(SizeTokens.spaceXs),
            ) {
                // When no voucher is applied, the amount is totalPrice formatted with formatPlain
                // plus the currency unit name.
                AppText(
                    text = "实付",
                    style = AppTheme.type.body,
                    color = AppTheme.colors.textPrimary,
                )
                // 使用兑换券时改显示兑换券标识
                AppText(
                    text = if (state.appliedVoucher != null) {
                        "商品兑换券 \u00d7 1"
                    } else {
                        "${formatPlain(state.totalPrice)} ${CurrencyUnit.unitName()}"
                    },
                    style = AppTheme.type.title,
                    color = AppTheme.colors.textSecondary,
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.End,
                )
            }
            // The label and the enabled flag are computed separately: the label comes from this
            // when, while enabled comes only from canSubmit.
            AppBlockButton(
                text = when {
                    state.submitting -> "提交中…"
                    state.voucherId != null && state.appliedVoucher == null -> "兑换券不可用"
                    state.voucherId == null && state.balanceError != null -> "余额加载失败"
                    state.voucherId == null && !state.balanceLoaded -> "余额加载中…"
                    // Stock is compared with requiredStock() and only for physical goods. For
                    // example, stock 2 and a required amount of 3 shows "库存不足".
                    !product.isVirtual && product.stock < state.requiredStock() -> "库存不足"
                    !product.isVirtual && state.selectedAddress == null -> "请先添加收货地址"
                    // This branch is reached only after the branches above fail. For example, a
                    // balance of 30 against a totalPrice of 50 shows the unit name followed by
                    // "不足".
                    state.balance < state.totalPrice -> "${CurrencyUnit.unitName()}不足"
                    state.appliedVoucher != null -> "确认免费兑换"
                    else -> "确认兑换"
                },
                onClick = onExchange,
                enabled = state.canSubmit,
            )
        }
    }
}

/**
 * Takes a string and returns Unit without reading it.
 */
fun ignoreText(@Suppress("unused") value: String) = Unit

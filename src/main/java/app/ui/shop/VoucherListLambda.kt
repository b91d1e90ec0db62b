/*
 * Renders the payment-method section. It shows a heading, a button that clears the voucher choice
 * to pay from balance, and one button per voucher in state.vouchers. Hints follow for an empty
 * list, a quantity other than one, a load error with retry, and a selection that cannot be
 * resolved. Both kinds of button call the same onSelectVoucher, with null for balance and the
 * voucher id otherwise, through the two top-level helpers. Each optional block has its own replace
 * group, so showing or hiding it leaves the slots of later calls in place.
 */
package app.ui.shop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import app.config.AppInfo
import app.model.ProductVoucher
import app.theme.AppTheme
import app.ui.components.ActionButton
import app.ui.components.AppText
import app.ui.components.ButtonVariant
import app.ui.components.HeroComponents

class VoucherListLambda(
    private val state: ShopProductState,
    private val onSelectVoucher: (String?) -> Unit,
    private val onRetryVouchers: () -> Unit
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) {
        if ((changed and 17) == 16) {
            if (composer.skipping) {
                composer.skipToGroupEnd()
                return
            }
        }
        if (isTraceInProgress()) traceEventStart(-1276743679, changed, -1, "com.ad.app.ui.screens.shop.ShopCheckoutScreen.<anonymous>.<anonymous>.<anonymous> (ShopScreens.kt:2156)")
        val textStyle = AppTheme.typography(composer, 6).titleSmall
        AppText.text(
            "支付方式", null, AppTheme.colors(composer, 6).textPrimary, 0L, null, null, null, 0L, null, null, 0L,
            0, false, 0, 0, null, textStyle, null, composer, 6, 0, 196602
        )
        // Balance payment is checked when no voucher is selected
        val text = (if (state.selectedVoucherId() == null) "✓ " else "使用") + AppInfo.currencyName() + "支付"
        composer.startReplaceGroup(980419680)
        val onClick = onSelectVoucher
        // The remembered lambda is keyed only on onSelectVoucher, so it is rebuilt when a
        // different callback instance arrives and reused otherwise.
        val invalid = composer.changed(onClick)
        var callbackValue = composer.rememberedValue()
        if (invalid || callbackValue == Composer.Empty) {
            callbackValue = { invokeNullCallback(onClick) }
            composer.updateRememberedValue(callbackValue)
        }
        val callback = callbackValue as () -> Unit
        composer.endReplaceGroup()
        // Disabled while state.isSubmitting() is true, so the payment choice cannot change during
        // a submission.
        ActionButton.button(
            text, callback, null, ButtonVariant.Ghost, null, !state.isSubmitting(), false, false, false, null, null, null,
            composer, 3072, 0, 4052
        )
        composer.startReplaceGroup(980423705)
        // Every iteration opens a group with the same key, so stored callbacks are matched by
        // position in the list; changedInstance(voucher) rebuilds a callback when a different
        // voucher lands at that position.
        for (voucher in state.vouchers) {
            // The check mark is chosen by comparing ids, so if two vouchers share an id, both
            // buttons show it.
            val prefix = if (state.selectedVoucherId() == voucher.id()) "✓ " else ""
            val text = (prefix + voucher.name()) + " · 全额兑换"
            val onClick = onSelectVoucher
            composer.startReplaceGroup(2071913541)
            val invalid = composer.changed(onClick) or composer.changedInstance(voucher)
            var callbackValue = composer.rememberedValue()
            if (invalid || callbackValue == Composer.Empty) {
                callbackValue = { invokeOptionCallback(onClick, voucher) }
                composer.updateRememberedValue(callbackValue)
            }
            val callback = callbackValue as () -> Unit
            composer.endReplaceGroup()
            // Vouchers cover exactly one item
            val enabled = state.quantity() == 1 && !state.isSubmitting()
            ActionButton.button(
                text, callback, null, ButtonVariant.Ghost, null, enabled, false, false, false, null, null, null,
                composer, 3072, 0, 4052
            )
        }
        composer.endReplaceGroup()
        composer.startReplaceGroup(980432849)
        if (state.vouchers.isEmpty()) {
            val textStyle = AppTheme.typography(composer, 6).bodySmall
            AppText.text(
                "暂无本商品可用兑换券", null, AppTheme.colors(composer, 6).textSecondary, 0L, null, null, null, 0L, null,
                null, 0L, 0, false, 0, 0, null, textStyle, null, composer, 6, 0, 196602
            )
        }
        composer.endReplaceGroup()
        composer.startReplaceGroup(980436782)
        // Shown whenever quantity is not exactly 1, including 0.
        if (state.quantity() != 1) {
            val textStyle = AppTheme.typography(composer, 6).bodySmall
            AppText.text(
                "兑换券仅支持指定商品一件", null, AppTheme.colors(composer, 6).textSecondary, 0L, null, null, null, 0L,
                null, null, 0L, 0, false, 0, 0, null, textStyle, null, composer, 6, 0, 196602
            )
        }
        composer.endReplaceGroup()
        val vouchersError = state.vouchersError
        composer.startReplaceGroup(980441286)
        // The error text from state is shown as given, with a retry button wired to
        // onRetryVouchers.
        if (vouchersError != null) {
            HeroComponents.NoticeBar(vouchersError, null, null, null, null, null, null, composer, 0, 126)
            ActionButton.button(
                "重新加载兑换券", onRetryVouchers, null, ButtonVariant.Ghost, null, false, false, false, false, null,
                null, null, composer, 3078, 0, 4084
            )
        }
        composer.endReplaceGroup()
        // A selected id that findSelectedVoucher cannot resolve leaves the balance button
        // unchecked too, since its check mark needs a null id, so this notice is the only sign of
        // the choice.
        if (state.selectedVoucherId() != null && state.findSelectedVoucher() == null) {
            HeroComponents.NoticeBar(
                "所选兑换券已失效或暂不可用，请重试或更换支付方式",
                null, null, null, null, null, null, composer, 6, 126
            )
        }
        if (isTraceInProgress()) traceEventEnd()
    }

}

/**
 * Kept private so the balance button's remembered lambda clears the selection by passing null.
 */
private fun invokeNullCallback(onClick: (String?) -> Unit) {
    return onClick(null)
}

/**
 * The selection is reported by id alone, so vouchers are later matched by id rather than by
 * instance.
 */
fun invokeOptionCallback(onClick: (String?) -> Unit, voucher: ProductVoucher) {
    return onClick(voucher.id())
}

/*
 * Renders the checkout summary inside a column. It builds a row holding the product icon and a
 * weighted text column, then adds an address selector, rows for the amount due and the available
 * balance, and a retry notice when the balance failed to load. Every value comes from the shared
 * ShopProductState and the given product. The two callbacks are only passed on: onSelectAddress to
 * showAddressSelector and onRetryBalance to the retry button. The row and column nodes are emitted
 * by hand, so each startReusableNode needs a matching endNode in nesting order.
 */
package app.ui.shop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import app.config.AppInfo
import app.model.ShopProduct
import app.theme.AppDimens
import app.theme.AppTheme
import app.ui.components.ActionButton
import app.ui.components.AppButton
import app.ui.components.AppIcons
import app.ui.components.AppText
import app.ui.components.ButtonVariant
import app.ui.components.CurrencyFormatter
import app.ui.components.HeroComponents
import app.ui.components.IconTiles

/**
 * Shaped as a three-argument function so it fits where ColumnScope content taking a composer and
 * change flags is expected; the scope argument is never read in the body.
 */
class BalanceRowLambda(
    private val state: ShopProductState,
    private val onSelectAddress: (Int) -> Unit,
    private val onRetryBalance: () -> Unit,
    private val product: ShopProduct
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) {
        // When the masked flags equal 16 and the composer reports skipping, the whole body is
        // skipped and the earlier output is kept, so no state is read on that pass.
        if ((changed and 17) == 16) {
            if (composer.skipping) {
                composer.skipToGroupEnd()
                return
            }
        }
        if (isTraceInProgress()) traceEventStart(-365285832, changed, -1, "com.ad.app.ui.screens.shop.ShopCheckoutScreen.<anonymous>.<anonymous>.<anonymous> (ShopScreens.kt:2168)")
        // Row: product icon beside a column with name and price
        val rowArrangement = Arrangement.spacedBy(AppDimens.sectionSpacing)
        val rowPolicy = rowMeasurePolicy(rowArrangement, Alignment.CenterVertically, composer, 54)
        val rowKeyHash = composer.compoundKeyHash
        val rowLocalMap = composer.currentCompositionLocalMap
        val rowModifier = composer.materializeModifier(Modifier)
        val constructor = ComposeUiNode.Constructor
        if (composer.applier !is Applier<*>) {
            invalidApplier()
        }
        composer.startReusableNode()
        // On first composition a new layout node is created; on later passes the node at this
        // position is reused, and the setters below update it in place.
        if (composer.inserting) {
            composer.createNode(constructor)
        } else {
            composer.useNode()
        }
        val rowUpdater = Updater<ComposeUiNode>(composer)
        rowUpdater.set(rowPolicy, ComposeUiNode.SetMeasurePolicy)
        rowUpdater.set(rowLocalMap, ComposeUiNode.SetResolvedCompositionLocals)
        val setRowKeyHash = ComposeUiNode.SetCompositeKeyHash
        // The key hash is written only on insertion or when the remembered value differs, so an
        // unchanged hash is not applied to the node again on each recomposition.
        if (composer.inserting || composer.rememberedValue() != rowKeyHash) {
            composer.updateRememberedValue(rowKeyHash)
            composer.apply(rowKeyHash, setRowKeyHash)
        }
        rowUpdater.set(rowModifier, ComposeUiNode.SetModifier)
        // Emitted before the column, so the icon sits at the start of the row.
        IconTiles.IconTile(AppIcons.product, null, 0L, 0L, 0.0f, composer, 6, 30)
        // Weight 1 makes the column fill the width left over after the icon and the spacing,
        // rather than being sized by its content.
        val columnWeight = with(RowScopeInstance) { Modifier.weight(1.0f) }
        val columnPolicy = columnMeasurePolicy(Arrangement.Top, Alignment.Start, composer, 0)
        val columnKeyHash = composer.compoundKeyHash
        val columnLocalMap = composer.currentCompositionLocalMap
        val columnModifier = composer.materializeModifier(columnWeight)
        val columnConstructor = ComposeUiNode.Constructor
        if (composer.applier !is Applier<*>) {
            invalidApplier()
        }
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(columnConstructor)
        } else {
            composer.useNode()
        }
        val columnUpdater = Updater<ComposeUiNode>(composer)
        columnUpdater.set(columnPolicy, ComposeUiNode.SetMeasurePolicy)
        columnUpdater.set(columnLocalMap, ComposeUiNode.SetResolvedCompositionLocals)
        val setColumnKeyHash = ComposeUiNode.SetCompositeKeyHash
        if (composer.inserting || composer.rememberedValue() != columnKeyHash) {
            composer.updateRememberedValue(columnKeyHash)
            composer.apply(columnKeyHash, setColumnKeyHash)
        }
        columnUpdater.set(columnModifier, ComposeUiNode.SetModifier)
        val text = product.name()
        val textStyle = AppTheme.typography(composer, 6).titleSmall
        AppText.text(
            text, null, AppTheme.colors(composer, 6).textPrimary, 0L, null, null, null, 0L, null, null, 0L, 0, false,
            0, 0, null, textStyle, null, composer, 0, 0, 196602
        )
        // Example: if formatPrice gives "120", currencyName gives "X" and quantity is 3, the line
        // reads "120 X · 数量 3".
        val priceText = (((CurrencyFormatter.formatPrice(product.price()) + " ") + AppInfo.currencyName()) + " · 数量 ") + state.quantity()
        val priceStyle = AppTheme.typography(composer, 6).bodySmall
        AppText.text(
            priceText, null, AppTheme.colors(composer, 6).textSecondary, 0L, null, null, null, 0L, null, null, 0L, 0,
            false, 0, 0, null, priceStyle, null, composer, 0, 0, 196602
        )
        // The first endNode closes the column and the second closes the row; with one missing, the
        // spacer and address selector below would be attached inside the row.
        composer.endNode()
        composer.endNode()
        Spacer(Modifier.height(AppDimens.sectionSpacing), composer, 6)
        showAddressSelector(
            state = state,
            onSelectAddress = onSelectAddress,
            composer = composer,
            changed = 0
        )
        Spacer(Modifier.height(AppDimens.sectionSpacing), composer, 6)
        // With a voucher selected the amount due shows the voucher label; otherwise it shows
        // balanceCost formatted with the currency name.
        AppButton.infoRow(
            "需支付",
            if (state.findSelectedVoucher() != null) "指定商品兑换券 × 1" else CurrencyFormatter.formatAmount(state.balanceCost()) + " " + AppInfo.currencyName(),
            null, false, 0.0f, 0, composer, 6, 60
        )
        // The replace group keeps the optional extra-payment row in its own slots, so selecting or
        // clearing a voucher does not shift the slots of the calls after it.
        composer.startReplaceGroup(980480051)
        if (state.findSelectedVoucher() != null) {
            AppButton.infoRow("补付" + AppInfo.currencyName(), "0", null, false, 0.0f, 0, composer, 48, 60)
        }
        composer.endReplaceGroup()
        // Shows a dash until isBalanceKnown() is true, so an unloaded balance is never shown as a
        // number.
        AppButton.infoRow(
            "可用余额",
            if (state.isBalanceKnown()) CurrencyFormatter.formatBalance(state.balance) + " " + AppInfo.currencyName() else "—",
            null, false, 0.0f, 0, composer, 6, 60
        )
        // Shown only while balanceError is non-null; the retry button is disabled while
        // state.loading() returns true.
        if (state.balanceError != null) {
            HeroComponents.NoticeBar(
                "余额加载失败，重新加载后再确认兑换。",
                null, null, null, null, null, null, composer, 6, 126
            )
            Spacer(Modifier.height(AppTheme.spacing(composer, 6).small), composer, 0)
            ActionButton.button(
                "重新加载余额", onRetryBalance, null, ButtonVariant.Ghost, null, !state.loading(), false, false, false,
                null, null, null, composer, 3078, 0, 4052
            )
        }
        if (isTraceInProgress()) traceEventEnd()
    }

}

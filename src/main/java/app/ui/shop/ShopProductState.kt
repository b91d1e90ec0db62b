/*
 * Holds the immutable UI state of a shop product page and derives the checkout rules from it.
 * Payment comes either from a selected voucher that matches the loaded product or from the coin
 * balance. canSubmitOrder combines that payment check with the loading, error, busy, quantity,
 * address and stock checks. A second set of getters exposes the same fields under the names that
 * other screens read.
 */
package app.ui.shop

import app.model.SlotState
import app.model.ProductVoucher
import app.model.ShopAddress
import app.model.ShopProduct

data class ShopProductState(
    val vouchers: List<ProductVoucher> = emptyList(),
    val selectedVoucherId: String? = null,
    val vouchersError: String? = null,
    val loading: Boolean = true,
    val product: ShopProduct? = null,
    val addresses: List<ShopAddress> = emptyList(),
    val selectedAddressIndex: Int = 0,
    val quantity: Int = 1,
    val balance: Int = 0,
    val balanceKnown: Boolean = true,
    val balanceError: String? = null,
    val submitting: Boolean = false,
    val pendingOrder: Boolean = false,
    val bindRequired: Boolean = false,
    val nativeAd: SlotState = SlotState.None,
    val error: String? = null,
    val message: String? = null,
    val placedOrderNo: String? = null
) {
    /**
     * An out-of-range index, including any index on an empty list, gives null instead of throwing,
     * and a null address blocks submission for non-virtual products.
     */
    val selectedAddress: ShopAddress?
        get() = addresses.getOrNull(selectedAddressIndex)

    val canSubmitOrder: Boolean
        get() {
            val p = product ?: return false
            if (loading || error != null) return false
            // A voucher pays for exactly one item; otherwise the balance must cover the cost.
            val paymentOk = if (selectedVoucherId != null) {
                // If the selected id matches no available voucher for this product, submission is
                // blocked instead of falling back to the balance.
                findSelectedVoucher() != null && quantity == 1
            } else {
                balanceKnown && balanceError == null && balance >= balanceCost()
            }

            return paymentOk &&
                !pendingOrder &&
                !submitting &&
                quantity in 1 until 100 &&
                (p.isVirtual || (selectedAddress != null && p.stock >= quantity))
        }

    fun findSelectedVoucher(): ProductVoucher? {
        return vouchers.firstOrNull { voucher ->
            voucher.id == selectedVoucherId && voucher.isAvailable && voucher.productId == product?.id
        }
    }

    fun balanceCost(): Long {
        // A matched voucher makes the cost zero, but an unmatched selection still charges price
        // times quantity.
        if (findSelectedVoucher() != null) return 0L
        val price = product?.coinPrice?.toLong() ?: 0L
        // For example, a coinPrice of 50 and a quantity of 3 give 150, so the balance must be at
        // least 150; a missing product or price gives 0.
        return price * quantity
    }

    // The names the product page and its checkout (CheckoutState) read.
    val isLoading get() = loading
    val isSubmitting get() = submitting
    val confirming get() = submitting
    /**
     * True while a submit is running or an order is waiting for confirmation.
     */
    val isBusy get() = submitting || pendingOrder
    val pendingConfirmation get() = pendingOrder
    val requireLogin get() = bindRequired
    val errorMessage get() = error
    val resultMessage get() = placedOrderNo
    val openedOrderId get() = placedOrderNo
    val voucherId get() = selectedVoucherId
    val coupons get() = vouchers
    val voucherCount get() = quantity
    val appliedVoucher get() = findSelectedVoucher()
    val selectedVoucher get() = findSelectedVoucher()
    val balanceLoaded get() = balanceKnown
    val hasBalance get() = balanceKnown
    val balanceLoading get() = loading
    val balanceLoadError get() = balanceError
    val balanceWarning get() = balanceError
    val totalPrice get() = balanceCost()
    val voucherValue get() = balanceCost()
    val canSubmit get() = canSubmitOrder
    fun requiredStock() = quantity
    val items get() = addresses
    val count get() = selectedAddressIndex
    val isClosed get() = false
    val voucher get() = findSelectedVoucher()
}

/*
 * Holds one immutable snapshot of the gift screen's state. Because it is a data class, each change
 * makes a new instance through copy. Every field has a default, so a fresh state starts out
 * loading on page one.
 */
package app.gift

import app.model.CouponCategory
import app.model.GiftActivity
import app.model.GiftParticipation
import app.model.GiftProgress
import app.model.ProductVoucher

/**
 * Paging keeps its own flags (page, hasMore, loadingMore and moreError), apart from the main
 * loading, busy and error fields.
 */
data class GiftState(
    val loading: Boolean = true,
    val busy: Boolean = false,
    val error: String? = null,
    val message: String? = null,
    val activities: List<GiftActivity> = emptyList(),
    val activity: GiftActivity? = null,
    val participation: GiftParticipation? = null,
    val progress: GiftProgress? = null,
    val vouchers: List<ProductVoucher> = emptyList(),
    val voucher: ProductVoucher? = null,
    val page: Int = 1,
    val hasMore: Boolean = false,
    val loadingMore: Boolean = false,
    val moreError: String? = null,
    val filters: List<CouponCategory> = emptyList(),
    val filter: String = "",
    val voucherTab: String = "AVAILABLE",
) {
    val isBusy: Boolean get() = busy
}

/*
 * Drives a product exchange screen. Five parallel loads fill one observed ShopProductState with
 * the product, vouchers, addresses, wallet balance and a native ad slot, and each writes only its
 * own fields. Before sending, submitting saves an exchange record per product and account that
 * holds an idempotency key. While that record exists, pendingOrder locks the address, voucher and
 * quantity choices, and any retry resends exactly the saved request. The native ad is played into
 * one weakly held BannerContainer host, and only that host can clear or detach it.
 */
package app.ui.shop

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.startup.AppContainer
import app.startup.LoadResult
import app.net.ErrorMessages
import app.model.AdDecider
import app.model.SlotState
import app.model.AdType
import ads.core.BannerContainer
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.util.UUID

class ExchangeViewModel(
    private val container: AppContainer,
    private val productId: String,
    private val defaultVoucherId: String?
) : ViewModel() {
    /**
     * Captured once at construction, so submitExchange can refuse to send if the signed-in account
     * has changed since the screen opened.
     */
    private val accountId = container.accountStore().currentAccountId()
    /**
     * Saved unfinished request for this product and account, or null. When present, the screen
     * starts with pendingOrder set and takes its quantity and voucher from the record.
     */
    private var exchangeRecord = container.accountStore().loadExchangeRecord(productId, accountId)

    /**
     * Must come after exchangeRecord because initialVoucherId and the quantity default read it;
     * the init block below runs after this, so refreshData can already write state.
     */
    private val uiState = mutableStateOf(
        ShopProductState(
            selectedVoucherId = initialVoucherId(),
            quantity = exchangeRecord?.optInt("quantity", 1) ?: 1,
            balanceKnown = false,
            pendingOrder = exchangeRecord != null
        )
    )
    private var loadJob: Job? = null
    private var collectJob: Job? = null
    /**
     * Weak so the view-model does not keep the ad view alive; it is compared by identity to decide
     * which host owns the running collectJob.
     */
    private var hostRef: WeakReference<BannerContainer>? = null
    init { refreshData(true) }

    var state: ShopProductState
        get() = uiState.value
        private set(value) { uiState.value = value }

    /**
     * A saved voucher id wins unless it is null or blank, so a record with "voucher_id": "" falls
     * back to defaultVoucherId.
     */
    private fun initialVoucherId(): String? {
        val cached = exchangeRecord ?: return defaultVoucherId
        return if (cached.isNull("voucher_id") || cached.optString("voucher_id").isBlank()) defaultVoucherId
        else cached.optString("voucher_id")
    }

    fun loadFresh() = refreshData(true)
    fun resumeLoad() = refreshData(false)

    /**
     * coroutineScope returns only after all five children finish. Each child copies the latest
     * state at the moment it writes, so one load's result does not undo another's fields.
     */
    private suspend fun loadExchange() = coroutineScope {
        launch { when (val result = container.exchangeRepository.getProduct(productId)) {
            is LoadResult.Success -> state = state.copy(loading = false, product = result.value, error = null)
            is LoadResult.Failure -> state = state.copy(loading = false, error = if (state.product == null) ErrorMessages.toMessage(result.error) else state.error)
        } }
        launch { when (val result = container.giftService.getVouchers(status = "AVAILABLE", productId = productId)) {
            is LoadResult.Success -> {
                var vouchers = result.value.items
                val selected = state.selectedVoucherId
                // A selected voucher missing from the available list, for example one restored
                // from the saved record, is fetched by id and appended only if it belongs to this
                // product; a failed lookup leaves the list unchanged.
                if (selected != null && vouchers.none { it.id == selected }) container.giftService.getVoucher(selected).let { byId ->
                    (byId as? LoadResult.Success)?.value?.let { if (it.productId == productId) vouchers = vouchers + it }
                }
                state = state.copy(vouchers = vouchers, vouchersError = null)
            }
            is LoadResult.Failure -> state = state.copy(vouchersError = ErrorMessages.toMessage(result.error))
        } }
        launch {
            val result = container.exchangeRepository.getAddresses()
            if (result is LoadResult.Success) {
                val addresses = result.value
                // Keeps the address that is already selected if it is still listed, otherwise
                // picks the first default address, otherwise index 0. With ids [a, b], b default
                // and nothing selected, the result is 1.
                val preferredIndex = addresses.indexOfFirst { it.id == state.selectedAddress?.id }
                    .takeIf { it >= 0 } ?: addresses.indexOfFirst { it.isDefault }.takeIf { it >= 0 } ?: 0
                state = state.copy(addresses = addresses, selectedAddressIndex = preferredIndex)
            }
        }
        launch {
            val result = container.walletRepository.fetchSummary()
            // A failed fetch keeps the old balance, and balanceKnown never goes back to false;
            // balanceError is cleared on success.
            state = state.copy(
                balance = (result as? LoadResult.Success)?.value?.balance ?: state.balance,
                balanceKnown = result is LoadResult.Success || state.balanceKnown,
                balanceError = (result as? LoadResult.Failure)?.let { ErrorMessages.toMessage(it.error) }
            )
        }
        launch {
            val adConfig = container.rewardProcessor.config.value
            val slot = if (adConfig.adsDisabled) null else AdDecider.findFirstShowable(adConfig.getSlotsOfType(AdType.NATIVE), container.storage, adConfig.strategy, false)
            state = state.copy(nativeAd = slot?.let { SlotState.Slot(it.copy(pageCode = "shop_detail", scene = "page_native")) } ?: SlotState.None)
        }
    }

    private fun refreshData(showLoading: Boolean) {
        // Cancels the previous load so its late results cannot overwrite a newer refresh.
        loadJob?.cancel()
        if (showLoading) state = state.copy(loading = true, error = null)
        loadJob = viewModelScope.launch { loadExchange() }
    }

    internal fun attachHost(host: BannerContainer) {
        val ad = (state.nativeAd as? SlotState.Slot)?.slot ?: return
        // Attaching the same host again does nothing, so the ad sequence is not restarted.
        if (hostRef?.get() === host) return
        collectJob?.cancel()
        hostRef = WeakReference(host)
        collectJob = viewModelScope.launch {
            // The identity check stops a sequence that belonged to an earlier host from clearing
            // the slot after the host has changed.
            if (!container.payHandler.playAdSequence(ad, host) && hostRef?.get() === host) state = state.copy(nativeAd = SlotState.None)
        }
    }
    internal fun detachHost(host: BannerContainer) {
        // A detach from any host other than the attached one is ignored.
        if (hostRef?.get() !== host) return
        hostRef = null; collectJob?.cancel()
    }
    fun selectAddress(index: Int) { if (!state.submitting && !state.pendingOrder) state = state.copy(selectedAddressIndex = index) }
    /**
     * A voucher can only be chosen at quantity 1; clearing it is allowed whenever choices are not
     * locked.
     */
    fun selectVoucher(id: String?) { if (!state.submitting && !state.pendingOrder && (id == null || state.quantity == 1)) state = state.copy(selectedVoucherId = id) }
    fun changeQuantity(delta: Int) {
        // With a voucher selected, quantity can only go down. The range is 1..99, so 99 plus 1
        // stays 99 and state is not written.
        if (state.selectedVoucherId != null && delta > 0) return
        if (!state.submitting && !state.pendingOrder) {
            val quantity = (state.quantity + delta).coerceIn(1, 99)
            if (quantity != state.quantity) state = state.copy(quantity = quantity)
        }
    }

    fun submitExchange() {
        if (state.submitting) return
        if (accountId == null || container.accountStore().currentAccountId() != accountId) {
            state = state.copy(message = "账户已变化，请返回后重新打开商品")
            return
        }
        // Re-reads storage in case a record was saved after this screen loaded. If one is found,
        // it is adopted and locked, and this call returns; the next press sends that record.
        if (exchangeRecord == null) {
            exchangeRecord = container.accountStore().loadExchangeRecord(productId, accountId)
            exchangeRecord?.let { state = state.copy(quantity = it.getInt("quantity"), pendingOrder = true); return }
        }
        val pending = exchangeRecord ?: run {
            if (!state.canSubmitOrder) return
            val currentProduct = state.product ?: return
            // A new record gets a fresh UUID key and is persisted before the request goes out; if
            // saving fails, nothing is sent.
            val record = JSONObject()
                .put("quantity", state.quantity)
                .put("address_id", if (currentProduct.isVirtual) JSONObject.NULL else state.selectedAddress?.id)
                .put("idempotency_key", UUID.randomUUID().toString())
                .put("voucher_id", state.selectedVoucherId ?: JSONObject.NULL)
            if (!container.accountStore().saveExchangeRecord(productId, accountId, record)) {
                state = state.copy(message = "无法保存本次兑换请求，请稍后重试")
                return
            }
            exchangeRecord = record; record
        }
        // Together with the check at the top, this blocks a second send while one is in flight.
        state = state.copy(submitting = true)
        viewModelScope.launch {
            // Arguments come from the record, not the current state, so a retry repeats the same
            // request; a blank voucher id is sent as null.
            val result = container.exchangeRepository.exchange(
                productId, pending.getInt("quantity"), if (pending.isNull("address_id")) null else pending.optString("address_id"),
                pending.getString("idempotency_key"), if (pending.isNull("voucher_id")) null else pending.optString("voucher_id").takeIf { it.isNotBlank() }
            )
            when (result) {
                is LoadResult.Success -> {
                    exchangeRecord = null
                    // Saving null removes the stored record for this product and account.
                    container.accountStore().saveExchangeRecord(productId, accountId, null)
                    state = state.copy(
                        submitting = false,
                        pendingOrder = false,
                        message = "兑换成功，可在「我的订单」查看进度",
                        placedOrderNo = result.value.orderNo
                    )
                }
                is LoadResult.Failure -> {
                    val code = result.error.code
                    // The saved request is kept for a retry when the outcome is uncertain
                    val pendingOutcome = state.pendingOrder || code < 0 || (result.error.status ?: 0) >= 500
                    if (!pendingOutcome) {
                        exchangeRecord = null
                        container.accountStore().saveExchangeRecord(productId, accountId, null)
                    }
                    state = state.copy(
                        submitting = false,
                        pendingOrder = pendingOutcome,
                        bindRequired = code == 20011,
                        message = if (code == 20011) null else ErrorMessages.toMessage(result.error)
                    )
                }
            }
        }
    }

    fun dismissError() { state = state.copy(message = null) }
    fun dismissPlaced() { state = state.copy(placedOrderNo = null) }
    fun dismissBindRequired() { state = state.copy(bindRequired = false) }

    /**
     * Besides dropping the slot, this cancels any running sequence so it cannot write state later.
     */
    fun clearNativeAd() { state = state.copy(nativeAd = SlotState.None); hostRef = null; collectJob?.cancel() }

    // The names the product route (ProductViewModel) calls.
    fun load() = loadFresh()
    fun reload() = resumeLoad()
    fun exchange() = submitExchange()
    fun consumeMessage() = dismissError()
    fun clearOpenedOrder() = dismissPlaced()
    fun dismissBindPrompt() = dismissBindRequired()
    /**
     * An unknown id maps to index 0 through coerceAtLeast.
     */
    fun selectAddress(id: String) = selectAddress(state.addresses.indexOfFirst { it.id == id }.coerceAtLeast(0))
    /**
     * Hiding only stops the sequence and drops the host; the slot stays, so a later showNative can
     * start it again.
     */
    fun setAdVisible(visible: Boolean) { if (!visible) { hostRef = null; collectJob?.cancel() } }
    internal fun showNative(host: BannerContainer) = attachHost(host)
    internal fun releaseNative(host: BannerContainer) = detachHost(host)
    /**
     * Clears the slot whichever host reports the failure.
     */
    internal fun failNative(@Suppress("UNUSED_PARAMETER") host: BannerContainer) = clearNativeAd()
    fun dismissNative() = clearNativeAd()
}

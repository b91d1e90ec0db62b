/*
 * One order's detail page state (OrderDetailUiState) and its view model: the order by its number
 * from the shop client, cancel (a pending order; the coins come back or the voucher is returned)
 * and confirm receipt, each answered by a message the screen shows once.
 */
package app.ui.shop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.model.ShopOrder
import app.net.ErrorMessages
import app.startup.AppServices
import app.startup.LoadResult
import kotlinx.coroutines.launch

data class OrderDetailUiState(
    val order: ShopOrder? = null,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    /** A cancel or confirm-receipt request is in flight. */
    val isBusy: Boolean = false,
    val message: String? = null,
)

class ShopOrderDetailViewModel(private val services: AppServices, private val orderNo: String) : ViewModel() {
    var state by mutableStateOf(OrderDetailUiState())
        private set

    fun load() {
        state = state.copy(isLoading = true, errorMessage = null)
        viewModelScope.launch {
            state = when (val result = services.exchangeRepository.getOrder(orderNo)) {
                is LoadResult.Success -> state.copy(order = result.value, isLoading = false)
                is LoadResult.Failure -> state.copy(errorMessage = ErrorMessages.format(result.error), isLoading = false)
            }
        }
    }

    fun cancel() = act("已取消兑换") { services.exchangeRepository.cancelOrder(orderNo) }

    fun complete() = act("已确认收货") { services.exchangeRepository.completeOrder(orderNo) }

    fun consumeMessage() {
        state = state.copy(message = null)
    }

    private fun act(done: String, call: suspend () -> LoadResult<ShopOrder>) {
        if (state.isBusy) return
        state = state.copy(isBusy = true)
        viewModelScope.launch {
            state = when (val result = call()) {
                is LoadResult.Success -> state.copy(order = result.value, isBusy = false, message = done)
                is LoadResult.Failure -> state.copy(isBusy = false, message = ErrorMessages.format(result.error))
            }
        }
    }
}

/*
 * Drives a sign-in screen that loads the sign-in status and a month calendar, lets the user browse
 * months, and handles the daily check-in and the ad-gated make-up sign-in. Every UI-visible value
 * lives in one immutable SignInState, and each step replaces it with a copy. Calendar loads go
 * through fetchCheckInInfo, which learns the server's current year and month, and then through
 * applyCheckInResult, which updates both the displayed and the current-month calendar. A make-up
 * sign-in runs a display decision, shows an ad, posts the returned requestId, calls the make-up
 * API and then does a full refresh. The requestId is cached in pendingMakeUp so one viewing can be
 * retried.
 */
package app.checkin

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.model.SignInCalendar
import app.model.SignInStatus
import app.net.ErrorMessages
import app.startup.AppContainer
import app.startup.LoadResult
import ads.core.AdOutcome
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * 签到 ViewModel，状态统一由 SignInState 承载。
 */
class CheckInViewModel(private val container: AppContainer) : ViewModel() {

    // 已看完广告但尚未完成补签的上下文：日期、账号、广告回传的 requestId
    private var pendingMakeUp: Triple<String, String?, String>? = null

    /**
     * Backing Compose state, so readers of state recompose whenever a new copy is assigned.
     */
    private val _state = mutableStateOf(SignInState())

    /**
     * Other classes can only read this; this class writes it only by assigning a whole new copy.
     */
    var state: SignInState
        get() = _state.value
        private set(value) { _state.value = value }

    init {
        // Starts the first load on construction, so the screen gets data without an explicit call.
        loadData()
    }

    fun loadData() {
        // Shows the full-screen spinner only when nothing has loaded yet; otherwise the old status
        // and calendar stay visible during the reload.
        state = state.copy(isLoading = state.status == null && state.calendar == null, isCalendarLoading = true, loadError = null)
        viewModelScope.launch { refreshAllInternal() }
    }

    fun clearError() {
        state = state.copy(message = null)
    }

    fun showError(date: String, message: String?) {
        state = state.copy(makingUpDate = null, makeupErrorDate = date, makeupError = message)
    }

    /**
     * 下拉刷新：刷新全部数据，状态由 isRefreshing 控制。
     */
    fun refresh() {
        // Drops repeated pull-to-refresh gestures; refreshAllInternal clears the flag when it
        // finishes.
        if (state.isRefreshing) return
        state = state.copy(isRefreshing = true, loadError = null)
        viewModelScope.launch { refreshAllInternal() }
    }

    /**
     * 仅重新拉取当前选择年月的日历，状态由 isCalendarLoading 控制。
     */
    fun reloadCalendar() {
        // applyCheckInResult clears this flag whether the fetch succeeded or failed.
        if (state.isCalendarLoading) return
        state = state.copy(isCalendarLoading = true, calendarError = null)
        viewModelScope.launch {
            val result = fetchCheckInInfo()
            applyCheckInResult(result)
        }
    }

    /**
     * Loads the status and the selected month concurrently. While another month is selected, it
     * also loads the default calendar to keep currentCalendar fresh. A failed call keeps the
     * previous value instead of clearing it.
     */
    private suspend fun refreshAllInternal() {
        coroutineScope {
            val statusDeferred = async { container.orderService.fetchSignInStatus() }
            val checkInDeferred = async { fetchCheckInInfo() }
            // Skipped while the current month is selected, because checkInResult already holds
            // that month.
            val calendarDeferred = if (state.isYearMonthCurrent) null else async { container.orderService.fetchCalendar() }

            val statusResult = statusDeferred.await()
            val checkInResult = checkInDeferred.await()

            val statusError = (statusResult as? LoadResult.Failure)?.error
            val statusErrorMessage = statusError?.let { ErrorMessages.messageOf(it) }
            val checkInErrorMessage = (checkInResult as? LoadResult.Failure)?.error?.let { ErrorMessages.messageOf(it) }

            // Runs first, so the calendarError and the displayed calendar are set before the merge
            // below reads state.currentCalendar.
            applyCheckInResult(checkInResult)
            val calendarResult = calendarDeferred?.await() ?: checkInResult
            val calendar = (calendarResult as? LoadResult.Success)?.value as? SignInCalendar
                ?: state.currentCalendar
            val status = (statusResult as? LoadResult.Success)?.value as? SignInStatus ?: state.status

            // Only one error message is shown, and a status failure takes priority over a calendar
            // failure.
            state = state.copy(
                isLoading = false,
                isRefreshing = false,
                status = status,
                currentCalendar = calendar,
                loadError = statusErrorMessage ?: checkInErrorMessage
            )
        }
    }

    /**
     * The argument is a month offset, for example -1 for the previous month. The call is ignored
     * while any load or action is running, so calendar requests never overlap.
     */
    fun showDay(day: Int) {
        if (state.isCalendarLoading || state.isLoading || state.isRefreshing || state.isSigning || state.makingUpDate != null) return
        // currentYear stays 0 until a default-month fetch succeeds, so until then there is no base
        // month to shift from.
        if (state.currentYear == 0) return
        // Stops forward navigation past the current month.
        if (day > 0 && state.isYearMonthCurrent) return
        val (nextYear, nextMonth) = CalendarMath.shift(state.getYearOrCurrent(), state.getMonthOrCurrent(), day)
        // 回到当前年月时不再单独指定年月
        val isCurrent = nextYear == state.currentYear && nextMonth == state.currentMonth
        // A null year and month mean the current month, so the fetch runs without parameters and
        // its result also refreshes currentCalendar.
        val pendingYear = if (isCurrent) null else nextYear
        val pendingMonth = if (isCurrent) null else nextMonth
        // Clears the displayed calendar so the old month is not shown under the newly selected
        // month.
        state = state.copy(
            calendar = null,
            year = pendingYear,
            month = pendingMonth,
            isCalendarLoading = true,
            calendarError = null
        )
        viewModelScope.launch {
            val result = fetchCheckInInfo()
            applyCheckInResult(result)
        }
    }

    /**
     * 拉取当前选择年月的日历数据。错误不抛出，由调用方写入状态。
     */
    suspend fun fetchCheckInInfo(): LoadResult<SignInCalendar> {
        // Reads the selected year and month at call time; a null year asks for the server's
        // default month.
        val result = container.orderService.fetchCalendar(state.year, state.month)
        // Only a default-month response shows which month is current, and showDay compares against
        // these values.
        if (result is LoadResult.Success && state.year == null) {
            val calendar = result.value
            state = state.copy(currentYear = calendar.year, currentMonth = calendar.month)
        }
        return result
    }

    /**
     * Works from one snapshot. On failure it keeps the previously displayed calendar and sets
     * calendarError.
     */
    private fun applyCheckInResult(result: LoadResult<SignInCalendar>) {
        val snapshot = state
        val calendar = (result as? LoadResult.Success)?.value
        // currentCalendar is replaced only while the current month is selected, so browsing other
        // months never overwrites it.
        val nextCurrent = if (snapshot.isYearMonthCurrent) {
            calendar ?: snapshot.currentCalendar
        } else {
            snapshot.currentCalendar
        }
        val nextDisplay = calendar ?: snapshot.calendar
        val nextError = (result as? LoadResult.Failure)?.error?.let { ErrorMessages.messageOf(it) }
        state = snapshot.copy(
            currentCalendar = nextCurrent,
            calendar = nextDisplay,
            isCalendarLoading = false,
            calendarError = nextError
        )
    }

    /**
     * 补签：先走广告能力 → 再调补签接口。广告被跳过/取消/校验失败时禁止补签。
     */
    fun makeUpSignIn(date: String) {
        // Allows one make-up sign-in at a time; a non-null makingUpDate also blocks showDay.
        if (state.makingUpDate != null) return
        state = state.copy(makingUpDate = date, makeupErrorDate = null, makeupError = null)
        viewModelScope.launch {
            val account = container.storage.currentUserId()
            // Reuses the requestId from an ad already watched for the same date and account. For
            // example, if posting failed last time, the retry goes straight to step 4 without
            // another ad.
            var requestId = pendingMakeUp
                ?.takeIf { it.first == date && it.second == account }
                ?.third
            // The requestId is cached as soon as the ad reports Displayed, before any network
            // step, so later failures can be retried without a new viewing.
            if (requestId == null) {
                // 1) 请求补签广告的展示决策。
                val decision = container.rewardProcessor.requestDisplayDecision(
                    "signin_makeup", date
                )
                val allowDisplay = when (decision) {
                    is LoadResult.Success -> decision.value
                    is LoadResult.Failure -> {
                        showError(date, ErrorMessages.messageOf(decision.error))
                        return@launch
                    }
                }
                // When the ad is refused, the decision's reason becomes the error text for that
                // date.
                if (!allowDisplay.allowed) {
                    showError(date, allowDisplay.reason)
                    return@launch
                }
                // 2) 决策允许后，取配置中的第一个广告位。
                val slot = allowDisplay.config.slots.firstOrNull()
                if (slot == null) {
                    showError(date, "补签广告位暂未开放，请稍后重试")
                    return@launch
                }
                // 3) 实际触发广告展示。只有 Displayed 才能继续补签，其余结果都提示用户重试。
                requestId = when (val outcome = container.paymentClient.loadInterstitial(slot) {}) {
                    is AdOutcome.Displayed -> outcome.requestId.also { issuedId ->
                        pendingMakeUp = Triple(date, account, issuedId)
                    }
                    is AdOutcome.Failed -> {
                        showError(date, outcome.reason)
                        return@launch
                    }
                    is AdOutcome.Blocked -> {
                        showError(date, outcome.reason)
                        return@launch
                    }
                    // 走到这里说明既没成功也没失败也没被阻断——这是异常情况，禁止补签。
                    else -> {
                        showError(date, "广告尚未展示，未补签，请重试")
                        return@launch
                    }
                }
            }
            // The account is read again after the ad. If it changed, the flow stops so the
            // previous account's requestId is not submitted; the cache stays keyed to that old
            // account.
            if (container.storage.currentUserId() != account) {
                showError(date, "账号已变化，请重新确认")
                return@launch
            }
            // 4) 先上报广告回传的 requestId。
            when (val registerResult = container.pushRegistrar.postExecutionEvent(requestId)) {
                is LoadResult.Failure -> {
                    // pendingMakeUp is kept here, so a retry posts the same requestId again.
                    showError(date, ErrorMessages.messageOf(registerResult.error))
                    return@launch
                }
                is LoadResult.Success -> Unit
            }
            // 5) 上报成功后，用 requestId 调补签接口。
            when (val result = container.orderService.makeUpSignIn(date, requestId)) {
                is LoadResult.Success -> {
                    // 补签成功后清理本地 requestId；其他失败时保留，确保同一次观看只会消耗一次。
                    container.pushRegistrar.removePending(requestId)
                    // The cache is cleared only on success or on a 4xx failure.
                    pendingMakeUp = null
                    val res = result.value
                    // No reward is shown when the date was already signed; the reward result
                    // decides whether a text message is still needed.
                    val granted = if (res.already) false else container.receiptLedger.playSound(
                        "补签成功", res.creditedCoin
                    )
                    val message = when {
                        // Held rewards take priority over granted here, unlike in checkIn.
                        res.held || res.bonusHeld -> "补签成功，部分奖励待风控复核"
                        granted -> null
                        else -> "补签成功"
                    }
                    state = state.copy(makingUpDate = null, message = message)
                    // Refreshes within the same coroutine, after makingUpDate has been cleared.
                    refreshAllInternal()
                }
                is LoadResult.Failure -> {
                    // 4xx 时清掉 requestId，下次重试会重新看广告。
                    val httpStatus = result.error.status
                    // A null code or a 5xx status keeps the requestId, so the same ad viewing can
                    // be retried.
                    if (httpStatus != null && httpStatus in 400..499) {
                        container.pushRegistrar.removePending(requestId)
                        pendingMakeUp = null
                    }
                    showError(date, ErrorMessages.messageOf(result.error))
                }
            }
        }
    }

    fun checkIn() {
        // Ignores taps while a sign-in request is in flight.
        if (state.isSigning) return
        state = state.copy(isSigning = true)
        viewModelScope.launch {
            val result = container.orderService.signIn()
            when (result) {
                is LoadResult.Success -> {
                    val res = result.value
                    val granted = if (res.already) false else container.receiptLedger.playSound(
                        "签到成功", res.creditedCoin
                    )
                    // 部分奖励待风控复核时，提示用户通过客服咨询。
                    val message = when {
                        // Checking granted first means the held-reward notice appears only when
                        // the reward display did not report a grant.
                        granted -> null
                        res.held || res.bonusHeld -> "签到成功，部分奖励待风控复核，请通过客服反馈咨询"
                        res.already -> "今天已经签过啦"
                        else -> "签到成功"
                    }
                    state = state.copy(isSigning = false, message = message)
                    refreshAllInternal()
                }
                is LoadResult.Failure -> {
                    // On failure the code only resets the flag and shows the message; it does not
                    // refresh.
                    state = state.copy(isSigning = false, message = ErrorMessages.messageOf(result.error))
                }
            }
        }
    }
}

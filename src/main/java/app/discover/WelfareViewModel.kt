/*
 * Drives a welfare screen for the stored user: it loads a summary, submits claims, shows a
 * rewarded ad when a claim needs one, reports the finished ad and polls the claim until it
 * settles. Each public action sets isSubmitting, launches in viewModelScope and clears the flag in
 * finally, so only one action runs at a time. Claim results pass through refreshClaim, which
 * patches the summary and ends in refreshSummary, which also schedules the next automatic start().
 * Every suspend step rechecks isCurrent(), so a result that arrives after the stored user id
 * changed leaves the state untouched.
 */
package app.discover

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ads.core.AdOutcome
import app.ads.DisplayDecision
import app.startup.AppServices
import app.startup.LoadResult
import app.model.WelfareClaim
import app.net.ErrorMessages
import app.util.DateFormatter
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class WelfareViewModel(private val container: AppServices) : ViewModel() {
	private val _uiState = mutableStateOf(WelfareHubState())
	/**
	 * Each update replaces the whole state value with a copy, so a reader always sees one
	 * consistent snapshot.
	 */
	val uiState: WelfareHubState get() = _uiState.value
	/**
	 * Read once at construction; isCurrent() compares later reads against this value.
	 */
	private val currentUserId = container.storage.currentUserId()
	// claim id -> request id of a finished ad that still has to be reported
	private val reservationCodes = linkedMapOf<String, String>()
	// wallet transactions that were already announced
	private val creditedIds = linkedSetOf<String>()
	/**
	 * Keeps start() from launching a second summary load while one is running; it is reset in
	 * finally even when the load fails.
	 */
	private var isLoading = false
	/**
	 * Holds the single pending timed reload; refreshSummary cancels the old one before scheduling
	 * a new one.
	 */
	private var refreshJob: Job? = null

	init {
		start()
	}

	/**
	 * Polls the claim held in successClaim again; does nothing when there is none or another
	 * action is running.
	 */
	fun claimReward() {
		val claim = uiState.successClaim ?: return
		if (uiState.isSubmitting) return
		_uiState.value = uiState.copy(isSubmitting = true)
		viewModelScope.launch {
			try {
				refreshClaim(claim.id)
			} finally {
				if (isCurrent()) {
					_uiState.value = uiState.copy(isSubmitting = false)
				}
			}
		}
	}

	fun claim(kind: String, target: String) {
		if (uiState.isSubmitting || !isCurrent()) return
		_uiState.value = uiState.copy(isSubmitting = true, successClaim = null, actionKey = kind to target)
		viewModelScope.launch {
			try {
				val claimDate = uiState.summary
				// A reservation request first calls listReservations when the summary allows
				// reservations but findReservationById() returns null; a failure stops here with a
				// message and nothing is submitted.
				if (kind == "reservation" && claimDate != null && claimDate.enabled && claimDate.reservationEnabled && claimDate.findReservationById() == null) {
					when (val reserved = container.purchaseService.listReservations()) {
						is LoadResult.Success -> {
							if (!isCurrent()) {
								return@launch
							}
							_uiState.value = uiState.copy(messageText = (
								"\u660E\u65E5\u9884\u7EA6\u6210\u529F\uff0C" +
									reserved.value.claimDate +
									" \u53EF\u9886\u53D6"
								))
							refreshSummary()
						}
						is LoadResult.Failure -> {
							if (isCurrent()) {
								_uiState.value = uiState.copy(messageText = (
									"\u9884\u7EA6\u672A\u5B8C\u6210\uff1A" +
										ErrorMessages.describe(reserved.error) +
										"\uff0C\u4ECA\u65E5\u9886\u53D6\u8D44\u683C\u5DF2\u4FDD\u7559"
									))
							}
							return@launch
						}
					}
				}

				if (!isCurrent()) {
					return@launch
				}

				// If today's reservation already has a PENDING or HELD claim for this target, the
				// claim is only polled, not submitted again.
				val today = uiState.summary?.findReservation()
				val todayClaim = today?.claim
				if (kind == "reservation" && today != null && today.id == target && todayClaim != null && todayClaim.status in setOf("PENDING", "HELD")) {
					refreshClaim(todayClaim.id)
					return@launch
				}

				val claimState = container.purchaseService.submitClaim(kind, target)
				if (!isCurrent()) {
					return@launch
				}
				when (claimState) {
					is LoadResult.Failure -> {
						_uiState.value = uiState.copy(messageText = ErrorMessages.describe(claimState.error))
						return@launch
					}
					is LoadResult.Success -> {
						val claimSubmission = claimState.value
						// These statuses need no ad, so the claim is only polled until it settles.
						if (claimSubmission.status in setOf("PENDING", "HELD", "CREDITED", "REJECTED", "EXPIRED")) {
							refreshClaim(claimSubmission.id)
							return@launch
						}
						// A stored request id means an ad already finished for this claim but was
						// not yet reported, so it is reported again without showing another ad.
						val ad = reservationCodes[claimSubmission.id]
						if (ad != null) {
							cancelReservation(claimSubmission, ad)
							return@launch
						}
						// A non-Ok decision casts to null and is handled the same as a refusal
						// below.
						val claimDate = container.rewardProcessor.requestDisplayDecision(claimSubmission.adScene, claimSubmission.id) as? LoadResult.Success<DisplayDecision>
						val pair = claimDate?.value
						val slot = pair?.config?.slots?.firstOrNull()
						if (pair == null || !pair.allowed || slot == null) {
							_uiState.value = uiState.copy(messageText = (pair?.reason ?: "\u6682\u65F6\u65E0\u6CD5\u9886\u53D6\uff0C\u8BF7\u7A0D\u540E\u91CD\u8BD5"), successClaim = null)
							return@launch
						}
						val adLaunch = container.paymentClient.loadInterstitial(slot) {
							// the ad was closed: drop the pending action and bump the close counter
							if (isCurrent()) {
								_uiState.value = uiState.copy(actionKey = null, adClosedCount = uiState.adClosedCount + 1)
							}
						}
						if (isCurrent()) {
							if (adLaunch is AdOutcome.Displayed) {
								// Stored before reporting, so if the report fails the next claim()
								// for the same id reuses this request id.
								reservationCodes[claimSubmission.id] = adLaunch.requestId
								cancelReservation(claimSubmission, adLaunch.requestId)
							} else {
								_uiState.value = uiState.copy(messageText = "\u672C\u6B21\u9886\u53D6\u672A\u5B8C\u6210\uff0C\u8D44\u683C\u5DF2\u4FDD\u7559", successClaim = null)
								refreshSummary()
							}
						}
						return@launch
					}
				}
			} finally {
				// Runs after every early return too, so the buttons are always released while the
				// user is current.
				if (isCurrent()) {
					_uiState.value = uiState.copy(isSubmitting = false, actionKey = null)
				}
			}
		}
	}

	fun dismissMessage() {
		_uiState.value = uiState.copy(messageText = null)
	}

	fun dismissSuccess() {
		_uiState.value = uiState.copy(successClaim = null)
	}

	/**
	 * Reports a finished ad in two steps, postExecutionEvent and then sendInterstitial; only when
	 * both succeed is the request removed from the pending list and reservationCodes and the claim
	 * polled. A failure at either step keeps the entry for a later retry.
	 */
	private suspend fun cancelReservation(claim: WelfareClaim, requestId: String) {
		when (val cancelState = container.pushRegistrar.postExecutionEvent(requestId)) {
			is LoadResult.Failure -> {
				if (isCurrent()) {
					_uiState.value = uiState.copy(messageText = ErrorMessages.describe(cancelState.error), successClaim = null)
				}
			}
			is LoadResult.Success -> {
				if (!isCurrent()) {
					return
				}
				when (val claimResult = container.purchaseService.sendInterstitial(claim.id, requestId)) {
					is LoadResult.Failure -> {
						if (isCurrent()) {
							_uiState.value = uiState.copy(messageText = ErrorMessages.describe(claimResult.error), successClaim = null)
						}
					}
					is LoadResult.Success -> {
						container.pushRegistrar.removePending(requestId)
						reservationCodes.remove(claim.id)
						if (isCurrent()) {
							refreshClaim(claim.id)
						}
					}
				}
			}
		}
	}

	private suspend fun refreshSummary() {
		when (val welfareState = container.purchaseService.fetchWelfare()) {
			is LoadResult.Failure -> {
				if (isCurrent()) {
					_uiState.value = uiState.copy(isInitialLoading = false, loadError = ErrorMessages.describe(welfareState.error))
				}
			}
			is LoadResult.Success -> {
				if (!isCurrent()) {
					return
				}
				val welfareSummary = welfareState.value
				_uiState.value = uiState.copy(isInitialLoading = false, summary = welfareSummary, loadError = null)
				refreshJob?.cancel()
				val expireMillis = DateFormatter.parseInstant(welfareSummary.nextRefreshAt)?.toEpochMilli()
				val currentMillis = DateFormatter.parseInstant(welfareSummary.serverTime)?.toEpochMilli()
				if (expireMillis != null && currentMillis != null) {
					refreshJob = viewModelScope.launch {
						// Both times come from the summary, so the device clock does not enter the
						// wait: nextRefreshAt 10:00:05 and serverTime 10:00:00 give 5000 ms, and a
						// time already passed gives the 500 ms floor.
						delay((expireMillis - currentMillis).coerceAtLeast(500L))
						// start() is skipped if a load is already running, so the timer never
						// stacks loads.
						start()
					}
				}
			}
		}
	}

	fun checkClaim(id: String) {
		if (uiState.isSubmitting || !isCurrent()) return
		_uiState.value = uiState.copy(isSubmitting = true)
		viewModelScope.launch {
			try {
				refreshClaim(id)
			} finally {
				if (isCurrent()) {
					_uiState.value = uiState.copy(isSubmitting = false)
				}
			}
		}
	}

	/**
	 * Polls up to 4 times, 500 ms apart, while the status is PENDING or READY; after about 1.5 s
	 * of waiting the summary is refreshed even if the claim has not settled.
	 */
	private suspend fun refreshClaim(claimId: String) {
		repeat(4) { attempt ->
			when (val result = container.purchaseService.fetchClaim(claimId)) {
				is LoadResult.Failure -> {
					if (isCurrent()) {
						_uiState.value = uiState.copy(messageText = "查询失败，领取记录已保留，可重试查询")
					}
					return
				}
				is LoadResult.Success -> {
					if (!isCurrent()) {
						return
					}
					val claim = result.value
					val summary = uiState.summary
					_uiState.value = uiState.copy(
						summary = summary?.let { welfareSummary ->
							if (claim.kind != "reservation") return@let welfareSummary
							val recentClaims = welfareSummary.pending.map { recentClaim ->
								if (recentClaim.id == claim.id) claim else recentClaim
							}.filter { it.status in setOf("PENDING", "HELD") }
							welfareSummary.copy(
								reservations = welfareSummary.reservations.map { reservation ->
									if (reservation.id == claim.targetId) reservation.copy(status = claim.status, claim = claim) else reservation
								},
								pending = recentClaims,
							)
						},
						successClaim = claim,
					)
					// add() returns false for a transaction already announced, so the sound plays
					// once per walletTxId even when the same claim is polled again.
					if (claim.status == "CREDITED" && claim.walletTxId != null && creditedIds.add(claim.walletTxId)) {
						container.receiptLedger.playSound(claim.name, claim.amount)
					}
					if (claim.status !in setOf("PENDING", "READY")) {
						refreshSummary()
						return
					}
					// No wait after the last attempt; the loop ends and the summary is refreshed.
					if (attempt < 3) {
						delay(500L)
					}
				}
			}
		}
		refreshSummary()
	}

	/**
	 * Called from init and from the refresh timer.
	 */
	fun start() {
		if (!isLoading && isCurrent()) {
			isLoading = true
			viewModelScope.launch {
				try {
					refreshSummary()
				} finally {
					isLoading = false
				}
			}
		}
	}

	private fun isCurrent(): Boolean {
		// A null stored id makes every guarded action a no-op.
		return currentUserId != null && currentUserId == container.storage.currentUserId()
	}

	/**
	 * Calls listReservations directly, without the summary checks that claim() makes first.
	 */
	fun retryReservation() {
		if (uiState.isSubmitting || !isCurrent()) return
		_uiState.value = uiState.copy(isSubmitting = true)
		viewModelScope.launch {
			try {
				when (val reserved = container.purchaseService.listReservations()) {
					is LoadResult.Success -> {
						if (!isCurrent()) {
							return@launch
						}
						_uiState.value = uiState.copy(messageText = (
							"预约成功，" +
								reserved.value.claimDate +
								" 可领取"
							))
						refreshSummary()
					}
					is LoadResult.Failure -> {
						if (isCurrent()) {
							_uiState.value = uiState.copy(messageText = ErrorMessages.describe(reserved.error))
						}
					}
				}
			} finally {
				if (isCurrent()) {
					_uiState.value = uiState.copy(isSubmitting = false)
				}
			}
		}
	}

	companion object
}

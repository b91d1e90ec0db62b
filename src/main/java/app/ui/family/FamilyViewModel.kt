/*
 * Drives the family screen by holding one immutable FamilyState in Compose state and replacing it
 * with modified copies as the user edits fields, opens dialogs and starts actions. Every server
 * call goes through container.rewardStatusService inside viewModelScope, usually sets busy first,
 * and writes the outcome back as a message or an error. Before they are sent, extract and dissolve
 * requests are saved through container.storage with a random idempotency key, and
 * loadPendingRequests restores them, so a request whose outcome is uncertain is resent unchanged.
 * Loading starts in init with loadFamily, and loadNextPage and loadMoreMembers append further list
 * pages.
 */
package app.ui.family

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.config.CurrencyUnit
import app.model.BrandStyle
import app.net.ErrorMessages
import app.startup.AppServices
import app.startup.ContributionRecordMapper
import app.startup.LoadResult
import app.ui.components.formatWan
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.UUID

/**
 * Takes the service container and a BrandStyle supplier that is called again on every members
 * request, so the page size always comes from the style current at that moment.
 */
class FamilyViewModel(
    private val container: AppServices,
    private val uiConfig: () -> BrandStyle,
) : ViewModel() {
    /**
     * The single holder of screen state; uiState reads the current snapshot, and every change goes
     * through setUiState with a copy, so Compose recomposes on each replacement.
     */
    private val state = mutableStateOf(FamilyState())
    val uiState: FamilyState
        get() = state.value
    /**
     * Read once at construction; the two money actions compare it with storage's current value to
     * refuse acting after the stored family id has changed, and loadPendingRequests uses it as the
     * account part of the storage key.
     */
    private val familyId: String? = container.storage.getFamilyId()
    /**
     * Guard flags that keep loads from overlapping; loadingFamily also blocks paging while the
     * whole family reloads.
     */
    private var loadingFamily = false
    private var loadingMore = false
    private var loadingNextPage = false
    /**
     * In-memory copies of the saved pending requests; a non-null value means that request must be
     * resent with its stored amount and key instead of building a new one.
     */
    private var extractRequest: JSONObject? = null
    private var dissolveRequest: JSONObject? = null

    /**
     * Starts the first load as soon as the view model exists, so the screen opens in its loading
     * state.
     */
    init {
        loadFamily()
    }

    private fun setUiState(value: FamilyState) {
        state.value = value
    }

    fun onAmountChanged(value: String) {
        // The amount is frozen while a request runs or while an uncertain extract waits to be
        // resent, so the retry cannot change the amount tied to its key.
        if (!uiState.busy && !uiState.pendingExtract) {
            setUiState(uiState.copy(extractAmount = value, extractError = null))
        }
    }

    fun onCodeChanged(value: String) {
        // Keeps only digits, cut to eight; for example "12-34 5678 9" becomes "12345678". The old
        // preview and error are cleared because they belonged to the previous code.
        val digits = value.filter { it.isDigit() }
        setUiState(uiState.copy(joinCode = digits.take(8), joinPreviewError = null, joinPreview = null))
    }

    fun showCreateDialog() {
        setUiState(uiState.copy(showCreateDialog = true, createName = ""))
    }

    fun dismissCreateDialog() {
        setUiState(uiState.copy(showCreateDialog = false, createName = ""))
    }

    fun showInfoDialog() {
        setUiState(uiState.copy(showInfoDialog = true))
    }

    fun dismissInfoDialog() {
        setUiState(uiState.copy(showInfoDialog = false))
    }

    fun showJoinDialog() {
        setUiState(uiState.copy(showJoinDialog = true, joinCode = "", joinPreviewError = null, joinPreview = null))
    }

    fun dismissJoinDialog() {
        setUiState(uiState.copy(showJoinDialog = false, joinCode = "", joinPreviewError = null, joinPreview = null))
    }

    fun showLeaveDialog() {
        setUiState(uiState.copy(showLeaveDialog = true))
    }

    fun dismissLeaveDialog() {
        setUiState(uiState.copy(showLeaveDialog = false))
    }

    fun showDissolveDialog() {
        // Reloads stored requests first, so the dialog can show that an earlier dissolve is still
        // pending.
        loadPendingRequests(uiState.familyCode)
        setUiState(uiState.copy(showDissolveDialog = true))
    }

    fun dismissDissolveDialog() {
        // The dialog cannot be closed while a request is in flight, because the result handler
        // still updates it.
        if (uiState.busy) return
        setUiState(uiState.copy(showDissolveDialog = false))
    }

    fun showExtractDialog() {
        loadPendingRequests(uiState.familyCode)
        // Prefills the field with the stored amount, for example a saved amount of 1500 shows
        // "1500"; with nothing stored the field starts empty, replacing whatever
        // loadPendingRequests left there.
        val extractCents = extractRequest?.getInt("amount")?.toString()
        setUiState(
            uiState.copy(
                showExtractDialog = true,
                extractAmount = extractCents ?: "",
                extractError = null,
            ),
        )
    }

    fun dismissExtractDialog() {
        // Closing is refused while busy, for the same reason as the dissolve dialog.
        if (uiState.busy) return
        setUiState(uiState.copy(showExtractDialog = false, extractAmount = "", extractError = null))
    }

    /**
     * Sends a family fund extraction with an idempotency key that survives failures, and keeps the
     * request stored until the outcome is known.
     */
    fun extractFunds() {
        if (uiState.busy) return
        val familyCode = uiState.familyCode
        val currentFamilyId = familyId
        // A null id or a different stored family id stops the action before anything is saved or
        // sent.
        if (currentFamilyId == null || container.storage.getFamilyId() != currentFamilyId) {
            setUiState(uiState.copy(extractError = "账户已变化，请返回后重新打开家庭"))
            return
        }
        if (familyCode.isEmpty()) return
        // Refreshes the in-memory copy from storage so a request saved earlier is reused instead
        // of duplicated.
        if (extractRequest == null) loadPendingRequests(familyCode)
        // A stored request is resent with its original idempotency key.
        val pendingRequest = extractRequest ?: run {
            // Nothing is sent when the state reports an amount error or the trimmed text is not an
            // integer; for example "12a" parses to null and the method returns.
            if (uiState.amountError != null) return
            val cents = uiState.extractAmount.trim().toIntOrNull() ?: return
            JSONObject()
                .put("amount", cents)
                .put("idempotency_key", "family-" + UUID.randomUUID().toString().replace("-", ""))
                .also { request ->
                    if (!container.storage.savePendingRequest("extract", familyCode, currentFamilyId, request)) {
                        setUiState(uiState.copy(extractError = "无法保存本次提取请求，请稍后重试"))
                        return
                    }
                    extractRequest = request
                }
        }
        // Set before launching so a second tap, which checks busy first, cannot start a parallel
        // extraction.
        setUiState(uiState.copy(busy = true, extractError = null))
        viewModelScope.launch {
            when (val result = container.rewardStatusService.extractFunds(
                amount = pendingRequest.getInt("amount"),
                idempotencyKey = pendingRequest.getString("idempotency_key"),
            )) {
                is LoadResult.Success -> {
                    val extract = result.value
                    // The outcome is known, so both the memory copy and the stored copy, by saving
                    // null, are dropped.
                    extractRequest = null
                    container.storage.savePendingRequest("extract", familyCode, currentFamilyId, null)
                    // A held status takes priority over an empty wallet; only when neither applies
                    // is the extracted amount shown, formatted by formatWan with the currency
                    // unit.
                    val message = if (extract.status == "held") {
                        "家庭提取已受理，奖励待风控复核"
                    } else if (extract.emptyWallet) {
                        "暂无可提取资金"
                    } else {
                        "已提取 ${formatWan(extract.extractedCents)} ${CurrencyUnit.currencyUnit()}到可用${CurrencyUnit.currencyUnit()}"
                    }
                    setUiState(
                        uiState.copy(
                            busy = false,
                            actionMessage = message,
                            showExtractDialog = false,
                            extractAmount = "",
                            pendingExtract = false,
                        ),
                    )
                    // Reloads the family and lists so balances reflect the extraction.
                    refreshFamily()
                }
                is LoadResult.Failure -> {
                    // Network errors and server errors leave the outcome unknown, so the request is kept for a retry.
                    val uncertain =
                        result.error.code < 0 ||
                        (result.error.status ?: 0) >= 500
                    if (!uncertain) {
                        extractRequest = null
                        container.storage.savePendingRequest("extract", familyCode, currentFamilyId, null)
                    }
                    // pendingExtract follows the uncertainty, which also locks the amount field
                    // until a retry settles it.
                    setUiState(
                        uiState.copy(
                            busy = false,
                            pendingExtract = uncertain,
                            extractError = ErrorMessages.message(result.error),
                        ),
                    )
                }
            }
        }
    }

    /**
     * Mirrors extractFunds for dissolving the family: the stored request carries the family number
     * and key, and it is kept or dropped by the same rules.
     */
    fun dissolveFamily() {
        if (uiState.busy) return
        val familyCode = uiState.familyCode
        val currentFamilyId = familyId
        if (currentFamilyId == null || container.storage.getFamilyId() != currentFamilyId) {
            setUiState(uiState.copy(actionMessage = "账户已变化，请返回后重新打开家庭"))
            return
        }
        if (familyCode.isEmpty()) return
        // Loads a stored dissolve first so a retry reuses its original key.
        if (dissolveRequest == null) loadPendingRequests(familyCode)
        // A stored request is resent with its original idempotency key.
        val pendingRequest = dissolveRequest ?: run {
            JSONObject()
                .put("family_no", familyCode)
                .put("idempotency_key", "family-" + UUID.randomUUID().toString().replace("-", ""))
                .also { request ->
                    if (!container.storage.savePendingRequest("dissolve", familyCode, currentFamilyId, request)) {
                        setUiState(uiState.copy(actionMessage = "无法保存本次解散请求，请稍后重试"))
                        return
                    }
                    dissolveRequest = request
                }
        }
        // Marks busy so the dialog cannot close and a repeated tap is ignored until the result
        // arrives.
        setUiState(uiState.copy(busy = true))
        viewModelScope.launch {
            when (val result = container.rewardStatusService.dissolveFamily(
                familyNo = pendingRequest.getString("family_no"),
                idempotencyKey = pendingRequest.getString("idempotency_key"),
            )) {
                is LoadResult.Success -> {
                    dissolveRequest = null
                    container.storage.savePendingRequest("dissolve", familyCode, currentFamilyId, null)
                    // Members and funds are emptied at once, before refreshFamily reports the new
                    // membership.
                    setUiState(
                        uiState.copy(
                            members = emptyList(),
                            funds = emptyList(),
                            busy = false,
                            actionMessage = "家庭已解散",
                            showDissolveDialog = false,
                            pendingDissolve = false,
                        ),
                    )
                    refreshFamily()
                }
                is LoadResult.Failure -> {
                    // Network errors and server errors leave the outcome unknown, so the request is kept for a retry.
                    val uncertain =
                        result.error.code < 0 ||
                        (result.error.status ?: 0) >= 500
                    if (!uncertain) {
                        dissolveRequest = null
                        container.storage.savePendingRequest("dissolve", familyCode, currentFamilyId, null)
                    }
                    // On an uncertain failure the dialog stays open with the pending flag set, so
                    // the same request can be sent again.
                    setUiState(
                        uiState.copy(
                            busy = false,
                            actionMessage = ErrorMessages.message(result.error),
                            showDissolveDialog = uncertain,
                            pendingDissolve = uncertain,
                        ),
                    )
                }
            }
        }
    }

    /**
     * Copies the extractable amount shown for the current user into the field; nothing happens
     * when that amount is unknown, while busy or while an extract is pending.
     */
    fun fillMaxAmount() {
        if (!uiState.busy && !uiState.pendingExtract) {
            val maxAmount = uiState.me?.extractableAmount ?: return
            setUiState(uiState.copy(extractAmount = maxAmount.toString(), extractError = null))
        }
    }

    /**
     * Leaving uses no stored request or key; on success the returned value replaces me and both
     * lists are emptied, and either way the dialog closes.
     */
    fun leaveFamily() {
        if (uiState.busy) return
        setUiState(uiState.copy(busy = true))
        viewModelScope.launch {
            when (val result = container.rewardStatusService.leaveFamily()) {
                is LoadResult.Success -> {
                    setUiState(
                        uiState.copy(
                            me = result.value,
                            members = emptyList(),
                            funds = emptyList(),
                            busy = false,
                            actionMessage = "已退出家庭",
                            showLeaveDialog = false,
                        ),
                    )
                }
                is LoadResult.Failure -> {
                    setUiState(
                        uiState.copy(
                            busy = false,
                            actionMessage = ErrorMessages.message(result.error),
                            showLeaveDialog = false,
                        ),
                    )
                }
            }
        }
    }

    /**
     * Skips when there is no further page, an action or full load is running, or a page is already
     * loading; the next page is the last loaded page plus one, for example page 2 leads to 3.
     */
    fun loadNextPage() {
        if (!uiState.fundsHasMore || uiState.busy || loadingFamily || loadingNextPage) return
        loadingNextPage = true
        val nextPage = uiState.fundsPage + 1
        setUiState(uiState.copy(fundsLoadingMore = true, fundsError = null))
        viewModelScope.launch {
            try {
                loadRecordsPage(nextPage)
            } finally {
                // Runs in finally so the guard and spinner reset even when the coroutine is
                // cancelled.
                loadingNextPage = false
                setUiState(uiState.copy(fundsLoadingMore = false))
            }
        }
    }

    fun loadMoreMembers() {
        // Same guards and page arithmetic as loadNextPage, applied to the members list.
        if (!uiState.membersHasMore || uiState.busy || loadingFamily || loadingMore) return
        loadingMore = true
        val nextPage = uiState.membersPage + 1
        setUiState(uiState.copy(membersLoadingMore = true, membersError = null))
        viewModelScope.launch {
            try {
                loadMembersPage(nextPage)
            } finally {
                loadingMore = false
                setUiState(uiState.copy(membersLoadingMore = false))
            }
        }
    }

    fun onNameChanged(value: String) {
        // Names longer than twelve characters are cut to twelve as they are typed.
        setUiState(uiState.copy(createName = value.take(12)))
    }

    /**
     * Previews the family behind a complete eight-digit code; shorter codes are ignored.
     */
    fun lookupFamilyCode() {
        val code = uiState.joinCode
        if (code.length != 8) return
        viewModelScope.launch {
            val result = container.rewardStatusService.peekFamily(code)
            // Ignore the answer if the code changed or the dialog closed meanwhile.
            if (uiState.joinCode != code || !uiState.showJoinDialog) return@launch
            when (result) {
                is LoadResult.Success -> {
                    val preview = result.value
                    setUiState(
                        uiState.copy(
                            joinPreviewError = if (preview.joinable) null else preview.reasonMessage,
                            joinPreview = preview,
                        ),
                    )
                }
                is LoadResult.Failure -> {
                    setUiState(uiState.copy(joinPreviewError = ErrorMessages.message(result.error)))
                }
            }
        }
    }

    fun clearMessage() {
        setUiState(uiState.copy(actionMessage = null))
    }

    /**
     * The trimmed name needs at least two characters; "  a " trims to "a" and is ignored.
     */
    fun createFamily() {
        val name = uiState.createName.trim()
        if (uiState.busy || name.length < 2) return
        setUiState(uiState.copy(busy = true))
        viewModelScope.launch {
            when (val result = container.rewardStatusService.createFamily(name)) {
                is LoadResult.Success -> {
                    val family = result.value
                    setUiState(
                        uiState.copy(
                            me = family,
                            busy = false,
                            actionMessage = "家庭已创建，编号 ${family.family?.familyCode.orEmpty()}",
                            showCreateDialog = false,
                            createName = "",
                        ),
                    )
                    // Loads the first pages of the new family's members and funds.
                    reloadLists(true)
                }
                is LoadResult.Failure -> setUiState(
                    uiState.copy(busy = false, actionMessage = ErrorMessages.message(result.error)),
                )
            }
        }
    }

    /**
     * Only a full eight-digit code is sent; a failure is shown in the join dialog instead of as a
     * screen message.
     */
    fun joinFamily() {
        val code = uiState.joinCode
        if (uiState.busy || code.length != 8) return
        setUiState(uiState.copy(busy = true))
        viewModelScope.launch {
            when (val result = container.rewardStatusService.joinFamily(code)) {
                is LoadResult.Success -> {
                    val family = result.value
                    setUiState(
                        uiState.copy(
                            me = family,
                            busy = false,
                            actionMessage = "已加入「${family.family?.name.orEmpty()}」",
                            showJoinDialog = false,
                            joinCode = "",
                            joinPreviewError = null,
                        ),
                    )
                    // Fetches the lists of the family just joined.
                    reloadLists(true)
                }
                is LoadResult.Failure -> setUiState(
                    uiState.copy(busy = false, joinPreviewError = ErrorMessages.message(result.error)),
                )
            }
        }
    }

    fun retryLoad() {
        // Refuses while any load is running; refreshing is set here and cleared by loadFamily on
        // both paths.
        if (uiState.refreshing || loadingFamily || loadingMore || loadingNextPage) return
        setUiState(uiState.copy(refreshing = true))
        loadFamily()
    }

    private fun loadFamily() {
        // Ignores repeated calls while a load is running; the flag is reset on both the success
        // and failure paths below.
        if (loadingFamily) return
        loadingFamily = true
        setUiState(uiState.copy(refreshError = null))
        viewModelScope.launch {
            when (val result = container.rewardStatusService.getMyFamily()) {
                is LoadResult.Success -> {
                    val me = result.value
                    setUiState(uiState.copy(loading = false, me = me, noFamily = false))
                    // Restores pending extract and dissolve requests for the family code just
                    // received.
                    loadPendingRequests(me.family?.familyCode.orEmpty())
                    // join waits for both list pages, so refreshing stays true until they arrive.
                    if (me.isMember) reloadLists(true).join()
                }
                is LoadResult.Failure -> {
                    val error = result.error
                    // Error code 80000 is treated as having no family and clears me; any other
                    // error keeps the last known me and only shows the message.
                    val noFamily = error.code == 80000
                    setUiState(
                        uiState.copy(
                            loading = false,
                            refreshing = false,
                            me = if (error.code != 80000) uiState.me else null,
                            noFamily = noFamily,
                            refreshError = ErrorMessages.message(error),
                        ),
                    )
                    // Reset here because the early return skips the reset at the end of the
                    // coroutine.
                    loadingFamily = false
                    return@launch
                }
            }
            setUiState(uiState.copy(refreshing = false))
            loadingFamily = false
        }
    }

    /**
     * Fetches one funds page of 20 and merges it into the current list by record id, so records
     * already present are not duplicated.
     */
    private suspend fun loadRecordsPage(page: Int) {
        when (val result = container.rewardStatusService.getFunds(page, 20)) {
            is LoadResult.Success -> {
                val response = result.value
                setUiState(
                    uiState.copy(
                        funds = ContributionRecordMapper.mergePage(uiState.funds, response.items) { it.id },
                        fundsTotal = response.total,
                        fundsHasMore = response.hasMorePages,
                        fundsPage = response.page,
                        fundsError = null,
                    ),
                )
            }
            is LoadResult.Failure -> setUiState(uiState.copy(fundsError = ErrorMessages.message(result.error)))
        }
    }

    private suspend fun loadMembersPage(page: Int) {
        // The page size comes from the "family" page of the brand style under "members_page_size".
        val membersPageSize = uiConfig().getPage("family").getInt("members_page_size")
        when (val result = container.rewardStatusService.getMembers(page, membersPageSize)) {
            is LoadResult.Success -> {
                val response = result.value
                setUiState(
                    uiState.copy(
                        members = ContributionRecordMapper.mergePage(uiState.members, response.items) { it.memberId },
                        membersTotal = response.total,
                        membersHasMore = response.hasMorePages,
                        membersPage = response.page,
                        membersError = null,
                    ),
                )
            }
            is LoadResult.Failure -> setUiState(uiState.copy(membersError = ErrorMessages.message(result.error)))
        }
    }

    /**
     * Fetches the first members page and the first funds page in parallel and writes both in one
     * update. A failed list keeps its old items but clears its has-more flag and shows an error;
     * for example, when members fail and funds succeed, members stay unchanged and cannot page
     * further.
     */
    private fun reloadLists(force: Boolean): Job = viewModelScope.launch {
        val membersResult = async {
            container.rewardStatusService.getMembers(1, uiConfig().getPage("family").getInt("members_page_size"))
        }
        val fundsResult = async { container.rewardStatusService.getFunds(1, 20) }
        val members = membersResult.await()
        val funds = fundsResult.await()
        val membersError = (members as? LoadResult.Failure)?.error?.let { ErrorMessages.message(it) }
        val fundsError = (funds as? LoadResult.Failure)?.error?.let { ErrorMessages.message(it) }
        val memberPage = (members as? LoadResult.Success)?.value
        val fundPage = (funds as? LoadResult.Success)?.value
        setUiState(
            uiState.copy(
                members = memberPage?.items ?: uiState.members,
                membersTotal = memberPage?.total ?: uiState.membersTotal,
                membersHasMore = memberPage?.hasMorePages ?: false,
                funds = fundPage?.items ?: uiState.funds,
                fundsTotal = fundPage?.total ?: uiState.fundsTotal,
                fundsHasMore = fundPage?.hasMorePages ?: false,
                membersPage = memberPage?.page ?: uiState.membersPage,
                fundsPage = fundPage?.page ?: uiState.fundsPage,
                membersError = membersError,
                fundsError = fundsError,
            ),
        )
    }

    /**
     * A silent reload after an action: a failure other than no family changes nothing, and the
     * lists reload without being awaited.
     */
    private fun refreshFamily() {
        viewModelScope.launch {
            when (val result = container.rewardStatusService.getMyFamily()) {
                is LoadResult.Success -> {
                    val me = result.value
                    setUiState(
                        uiState.copy(
                            me = me,
                        ),
                    )
                    if (me.isMember) reloadLists(true)
                }
                // 80000 means no family any more (e.g. after a dissolve), as in loadFamily.
                is LoadResult.Failure -> if (result.error.code == 80000) setUiState(uiState.copy(me = null, noFamily = true))
            }
        }
    }

    /**
     * Pending requests are stored per kind, family code and account id; a stored extract prefills
     * its amount, otherwise the current text is kept, and both pending flags follow whether a
     * request was found.
     */
    private fun loadPendingRequests(familyCode: String) {
        val accountId = familyId
        extractRequest = container.storage.loadPendingRequest("extract", familyCode, accountId)
        dissolveRequest = container.storage.loadPendingRequest("dissolve", familyCode, accountId)
        val extractAmount = extractRequest?.getInt("amount")?.toString() ?: uiState.extractAmount
        setUiState(
            uiState.copy(
                extractAmount = extractAmount,
                pendingExtract = extractRequest != null,
                pendingDissolve = dissolveRequest != null,
            ),
        )
    }
}

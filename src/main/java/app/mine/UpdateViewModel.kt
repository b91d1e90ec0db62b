/*
 * Keeps one MineState in Compose state and rebuilds it by loading profile, wallet, orders,
 * records, and optionally family and sign-in data, all in parallel. At construction it subscribes
 * to wallet summary pushes and starts the first load. Initial load, pull refresh and background
 * refresh all run the same load path, each with its own guard. A request counter and the session
 * user id drop results that finish after a newer load or after a user switch. checkForUpdate runs
 * on its own and reports through the message field, which dismissDialog clears.
 */
package app.mine

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.startup.AppContainer
import app.startup.LoadResult
import app.model.BlockKind
import app.model.PlatformInfo
import app.model.SupportDirectory
import app.model.FamilyMe
import app.model.Page
import app.model.ShopOrder
import app.model.SupportProvider
import org.json.JSONObject
import app.net.ApiCall
import app.net.ErrorMessages
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** “我的”页状态：并行加载账户、钱包、订单、记录、家庭与签到数据，并负责检查新版本。 */
class UpdateViewModel(
    private val container: AppContainer,
) : ViewModel() {
    /**
     * Used only by refreshOnce. It is set before launching and cleared in finally, so a second
     * background refresh cannot start while one is in flight.
     */
    private var refreshing = false
    /**
     * Each load takes the next value. If load A gets 1 and load B gets 2, then A finishing later
     * sees 1 != 2 and discards its results.
     */
    private var requestCount = 0

    var uiState by mutableStateOf(MineState())
        private set

    init {
        // 钱包汇总由仓库推送，收到即更新本屏。
        container.checkInService.observeSummary(viewModelScope) {
            // A pushed summary counts as loaded and clears any earlier wallet error, whatever a
            // load reported.
            uiState = uiState.copy(wallet = it, walletLoaded = true, walletError = null)
        }
        loadInitialData()
    }

    fun dismissDialog() {
        uiState = uiState.copy(message = null)
    }

    fun checkForUpdate() {
        viewModelScope.launch {
            when (val result = container.updateChecker.checkVersion()) {
                is LoadResult.Success -> {
                    val latest = result.value.latest
                    uiState = uiState.copy(latest = latest, hasUpdate = result.value.hasUpdate)
                    // If hasUpdate is true but latest is null, this falls through to the
                    // up-to-date message.
                    if (result.value.hasUpdate && latest != null) {
                        container.versionGate.updateVersion(latest, result.value.forceUpdate)
                    } else {
                        uiState = uiState.copy(message = "当前已是最新版本")
                    }
                }

                is LoadResult.Failure -> {
                    uiState = uiState.copy(message = ErrorMessages.format(result.error))
                }
            }
        }
    }

    private suspend fun load(force: Boolean = false) {
        // Clears the previous account and resets loadedAt before fetching, so old account data is
        // not shown while the new request runs.
        uiState = uiState.copy(health = null, healthError = null, healthRequestedAt = 0L)
        // 请求序号与用户 id 校验，防止旧结果覆盖新值
        val requestId = ++requestCount
        val userId = container.storage.userId
        coroutineScope {
            val meDeferred = async { container.sessionService.syncProfile() }
            val walletDeferred = async { container.checkInService.fetchSummary() }
            val ordersDeferred = async { ApiCall { Page.fromJson(container.apiClient.getJsonObject("/app/shop/orders"), ShopOrder::parse) } }
            val recordsDeferred = async { ApiCall { Page.fromJson(container.apiClient.getJsonObject("/app/tasks/enrollments", mapOf("page_size" to "50"))) { it } } }
            // When a feature is off, no request is made and its result stays null. Later code
            // reads that null as feature off, not as a failure.
            val familyDeferred = if (container.tokenSource.hasFeature(BlockKind.Family)) async { ApiCall { FamilyMe.fromJson(container.apiClient.getJsonObject("/app/family/me") ?: JSONObject()) } } else null
            val signInDeferred = if (container.tokenSource.hasFeature(BlockKind.SignIn)) async { container.orderService.fetchSignInStatus() } else null

            // Taken after all requests are launched but before any is awaited. It is stored as
            // loadedAt.
            val elapsed = SystemClock.elapsedRealtime()

            val meResult = meDeferred.await()
            // 仅已登录用户再拉取账户信息
            val accountResult = if ((meResult as? LoadResult.Success)?.value?.isGuest == false) {
                // Runs sequentially after the me result arrives, while the other async requests
                // keep running.
                container.sessionService.fetchHealth()
            } else {
                null
            }
            val walletResult = walletDeferred.await()
            val ordersResult = ordersDeferred.await()
            val recordsResult = recordsDeferred.await()
            val familyResult = familyDeferred?.await()
            val signInResult = signInDeferred?.await()

            // A stale load returns without touching state and leaves the newer request to set it.
            if (requestId != requestCount || userId != container.storage.userId) return@coroutineScope

            val records = (recordsResult as? LoadResult.Success)?.value
            val me = (meResult as? LoadResult.Success)?.value ?: uiState.me
            val support = me?.supportDirectory ?: SupportDirectory(
                SupportProvider.fromPlatform(container.updateChecker.loadDecision()?.platform ?: PlatformInfo.DEFAULT),
            )
            val walletLoaded = walletResult is LoadResult.Success || uiState.walletLoaded
            // Counts records with status SUBMITTED or VERIFIED. If records failed, the previous
            // count is kept.
            val pendingRecordCount = records?.items?.count { it.optString("status") == "SUBMITTED" || it.optString("status") == "VERIFIED" }
                ?: uiState.awaitingReward
            // 功能关闭时不展示家庭数据；失败时保留上次的值
            val family = familyResult?.let { (it as? LoadResult.Success)?.value ?: uiState.family }
            val signIn = (signInResult as? LoadResult.Success)?.value ?: uiState.signIn
            // 静默刷新失败时保留原有错误提示
            val errorMessage = if (force && meResult is LoadResult.Failure) {
                uiState.error
            } else {
                (meResult as? LoadResult.Failure)?.let { ErrorMessages.format(it.error) }
            }

            // Account fields have no fallback: a failed fetch sets account to null plus an error.
            // Wallet, orders, records and sign-in instead keep their earlier values on failure.
            uiState = uiState.copy(
                health = (accountResult as? LoadResult.Success)?.value,
                healthError = (accountResult as? LoadResult.Failure)?.let { ErrorMessages.format(it.error) },
                healthRequestedAt = elapsed,
                loading = false,
                refreshing = false,
                me = me,
                wallet = (walletResult as? LoadResult.Success)?.value ?: uiState.wallet,
                walletLoaded = walletLoaded,
                walletError = (walletResult as? LoadResult.Failure)?.let { ErrorMessages.format(it.error) },
                orders = (ordersResult as? LoadResult.Success)?.value ?: uiState.orders,
                flags = container.tokenSource.featureSet,
                newUserReward = me?.newUserReward,
                family = family,
                signIn = signIn,
                enrollmentCount = records?.total ?: uiState.enrollmentCount,
                awaitingReward = pendingRecordCount,
                displayName = container.storage.nickname,
                error = errorMessage,
                supportDirectory = support,
            )
        }
    }

    fun loadInitialData() {
        uiState = uiState.copy(loading = true, error = null)
        viewModelScope.launch { load() }
    }

    fun refresh() {
        // Ignores repeated pull refreshes until the running load sets refreshing back to false.
        if (uiState.refreshing) return
        uiState = uiState.copy(refreshing = true)
        viewModelScope.launch { load() }
    }

    /** 后台静默刷新；正在加载或刷新时跳过。 */
    fun refreshOnce() {
        // Skips if a visible load or refresh is in progress, or another background refresh has not
        // finished.
        if (uiState.loading || uiState.refreshing || refreshing) return
        refreshing = true
        viewModelScope.launch {
            try {
                load(force = true)
            } finally {
                refreshing = false
            }
        }
    }
}

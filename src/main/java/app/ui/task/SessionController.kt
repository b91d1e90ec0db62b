/*
 * Holds the whole task screen state as one Compose-observed UiState that is only ever replaced by
 * a copy, and fills it from several repositories. load(1) starts the page-one extras (sign-in,
 * wallet, user, invite, claimable and ongoing counts) in parallel, fetches the ad config and the
 * task page in its own coroutine, then merges everything into one state copy. initialize,
 * refreshTasks, setKeyword and claimReward each bump the shared requestId before starting work;
 * loadMore only captures it, so any result whose captured id no longer matches is dropped. The
 * claiming flag stops paging while claimReward refetches, wallet pushes update state continuously,
 * and reward events re-run refreshRewards.
 */
package app.ui.task

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.ads.todayCount
import app.error.ErrorMapper
import app.model.AdConfig
import app.model.AdEligibility
import app.model.AdSlot
import app.model.AdType
import app.model.Feature
import app.model.ResourceBundle
import app.model.ResourceSurface
import app.model.SignInInfo
import app.model.UserInfo
import app.notify.showNotice
import app.util.AppContainer
import app.util.Result
import app.util.mergeBy
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class SessionController(
    private val container: AppContainer,
    private val uiConfig: () -> ResourceBundle
) : ViewModel() {
    companion object

    /**
     * Each update assigns a new copy, so Compose recomposes; coroutines here run on
     * viewModelScope, whose default dispatcher is the main thread, so the copies do not
     * interleave.
     */
    var state by mutableStateOf(UiState())

    // 刷新和分页都会竞争同一份任务列表，所以用顺序号把旧请求的结果拦掉。
    private var requestId = 0
    /**
     * True while claimReward refetches pages; loadMore and a second claimReward refuse to start
     * until the finally block clears it, even after a failure or cancellation.
     */
    private var claiming = false

    init {
        // The wallet observer is registered before the first load, so pushed summaries and the
        // summary fetched by load(1) both write wallet and mark it loaded.
        container.walletRepository().observeSummary(viewModelScope) { summary ->
            state = state.copy(wallet = summary, isWalletLoaded = true)
        }
        initialize()
        viewModelScope.launch {
            // Each reward event only launches refreshRewards in its own coroutine, so collecting
            // further events is never held up by an ad config fetch.
            container.rewardEvents().collect {
                refreshRewards()
            }
        }
    }

    /**
     * Returns null when the ad config is disabled, has no REWARD slot, or no user can be obtained;
     * only the first reward slot is used.
     */
    suspend fun loadRewardAdState(config: AdConfig, user: UserInfo? = null): RewardAdState? {
        if (config.isDisabled) return null
        val slot = config.slotsOf(AdType.REWARD).firstOrNull() ?: return null
        // 没有传入用户信息时再去拉一次
        val account = user
            ?: (container.userRepository().loadUser() as? Result.Success)?.value
            ?: return null
        val canWatch = AdEligibility.canWatch(
            slot,
            container.adStore(),
            config.policy,
            account.atTime(config.policy.resetAt)
        )
        val watchedToday = container.adStore().todayCount(slot.id)
        // Cooldown end in epoch milliseconds, e.g. last watch at 1_000_000 ms with a 30 second
        // interval gives 1_030_000.
        val nextAllowedAt = container.adStore().lastWatchedAt(slot.id) + slot.intervalSeconds * 1000L
        val dailyLimit = slot.dailyLimit
        // The reason text is built only when eligibility is refused, and buildLimitMessage picks
        // it from the same counts.
        val reason = if (canWatch) null else buildLimitMessage(slot, watchedToday, nextAllowedAt)
        // The last argument is null once the cooldown has passed, so a past nextAllowedAt is never
        // shown as a wait time.
        return RewardAdState(
            slot,
            canWatch,
            dailyLimit,
            watchedToday,
            reason,
            nextAllowedAt.takeIf { it > System.currentTimeMillis() }
        )
    }

    /**
     * Drops only the one-shot message after the UI has shown it; error and loadMoreError stay
     * until a reload clears them.
     */
    fun clearTransient() {
        state = state.copy(message = null)
    }

    /**
     * The caller bumps requestId before launching, and the id is captured here so results that
     * land after a newer request can be discarded.
     */
    private suspend fun load(page: Int) = coroutineScope {
        val currentRequest = requestId
        // Captured before any suspension so the stale branch can tell whether this load was itself
        // a refresh.
        val wasRefreshing = state.isRefreshing
        // 首页时并行拉取签到、钱包、用户、邀请和任务统计等附加数据
        val signInJob = if (page == 1 && container.features().isEnabled(Feature.SignIn)) {
            async { container.signInRepository().loadSignIn() }
        } else {
            null
        }
        val walletJob = if (page == 1) {
            async { container.walletRepository().loadSummary() }
        } else {
            null
        }
        val userJob = if (page == 1) {
            async { container.userRepository().loadUser() }
        } else {
            null
        }
        val inviteJob = if (page == 1 && container.features().isEnabled(Feature.Invite)) {
            async { container.inviteRepository().loadInvite() }
        } else {
            null
        }
        val claimableJob = if (page == 1 && container.features().isEnabled(Feature.Task)) {
            async { container.taskRepository().loadClaimable() }
        } else {
            null
        }
        // Ongoing counts are fetched only alongside claimable counts, that is on page one with the
        // Task feature on.
        val ongoingJob = if (claimableJob != null) {
            async { container.taskRepository().loadOngoing() }
        } else {
            null
        }
        // A failed ad config fetch falls back to AdConfig.empty() rather than aborting the load.
        val adConfig = (container.adsRepository().loadAdConfig() as? Result.Success)?.value
            ?: AdConfig.empty()
        // Runs while the async jobs above are in flight; null here means the Task feature is off
        // and selects the branch that empties the list.
        val taskResult = if (container.features().isEnabled(Feature.Task)) {
            container.taskRepository().loadTasks(
                status = "available",
                page = page,
                placement = uiConfig().forSurface(ResourceSurface.Task).placement,
                keyword = state.selectedType,
                limit = uiConfig().forSurface(ResourceSurface.Task).pageSize
            )
        } else {
            null
        }
        // Awaiting only after the task request lets all page-one fetches overlap; on later pages
        // every job is null and resolveSignIn keeps the current sign-in.
        val signIn = resolveSignIn(signInJob?.await())
        val wallet = walletJob?.await()
        val user = userJob?.await()
        val invite = inviteJob?.await()
        val claimable = claimableJob?.await()
        val ongoing = ongoingJob?.await()
        // The reward ad is skipped when the task list failed; passing the fetched user avoids a
        // second user request, and on later pages userJob is null so loadRewardAdState loads the
        // user itself.
        val rewardAd = if (taskResult is Result.Failure) {
            null
        } else {
            loadRewardAdState(adConfig, (user as? Result.Success)?.value)
        }
        // Example: initialize sets id 1, then refreshTasks sets 2 before this load ends. This load
        // sees 1 ≠ 2, wasRefreshing is false and isRefreshing is true, so it leaves the spinner
        // for load 2 to clear.
        if (currentRequest != requestId) {
            // A newer load(1) started by refreshTasks settles these flags itself.
            if (wasRefreshing || !state.isRefreshing) {
                state = state.copy(
                    isLoaded = true,
                    isRefreshing = false,
                    features = container.features().snapshot()
                )
            }
            return@coroutineScope
        }
        // Set for the current request whatever the task outcome, so the first-load placeholder is
        // dismissed even on failure.
        state = state.copy(isLoaded = true, features = container.features().snapshot())
        when (taskResult) {
            // hasMore false keeps loadMore from paging while the feature is off; taskTypes and
            // page keep their old values.
            null -> state = state.copy(
                isLoading = false,
                isRefreshing = false,
                tasks = emptyList(),
                rewardAd = rewardAd,
                signIn = signIn,
                membership = (user as? Result.Success)?.value?.membership ?: state.membership,
                invite = (invite as? Result.Success)?.value ?: state.invite,
                hasMore = false,
                wallet = (wallet as? Result.Success)?.value ?: state.wallet,
                isWalletLoaded = wallet is Result.Success || state.isWalletLoaded
            )
            is Result.Success -> state = state.copy(
                isLoading = false,
                isRefreshing = false,
                tasks = taskResult.value.tasks,
                taskTypes = taskResult.value.types,
                rewardAd = rewardAd,
                signIn = signIn,
                membership = (user as? Result.Success)?.value?.membership ?: state.membership,
                invite = invite?.let { (it as? Result.Success)?.value } ?: state.invite,
                page = taskResult.value.page,
                hasMore = taskResult.value.hasMore,
                wallet = (wallet as? Result.Success)?.value ?: state.wallet,
                isWalletLoaded = wallet is Result.Success || state.isWalletLoaded
            )
            is Result.Failure -> {
                // 列表为空时把错误显示在页面上，否则只做一次提示
                val error = if (state.tasks.isEmpty()) ErrorMapper.message(taskResult.error) else state.error
                val message = if (state.tasks.isEmpty()) state.message else ErrorMapper.message(taskResult.error)
                // On failure the tasks, page, hasMore and rewardAd keep their previous values, so
                // a failed refresh does not wipe a list already on screen.
                state = state.copy(
                    isLoading = false,
                    isRefreshing = false,
                    signIn = signIn,
                    membership = (user as? Result.Success)?.value?.membership ?: state.membership,
                    invite = invite?.let { (it as? Result.Success)?.value } ?: state.invite,
                    wallet = (wallet as? Result.Success)?.value ?: state.wallet,
                    isWalletLoaded = wallet is Result.Success || state.isWalletLoaded,
                    error = error,
                    message = message
                )
            }
        }
        (ongoing as? Result.Success)?.value?.let {
            // Counts are applied after the main branch; a failed or skipped count request leaves
            // the previous count in place.
            state = state.copy(ongoingCount = it.total)
        }
        (claimable as? Result.Success)?.value?.let {
            // The badge is switched on whenever the claimable request succeeds, even with a total
            // of zero, and nothing in this class turns it off.
            state = state.copy(showClaimBadge = true, claimableCount = it.total)
        }
    }

    /**
     * Bumping the id makes any load, loadMore or setKeyword still in flight stale; isLoading is
     * not set here.
     */
    fun initialize() {
        requestId++
        state = state.copy(error = null, isLoadingMore = false)
        viewModelScope.launch {
            load(1)
        }
    }

    /**
     * All guards must hold, so paging never overlaps a claim, a first load, a keyword load, a
     * refresh or another page.
     */
    fun loadMore() {
        if (!claiming && state.features.has(Feature.Task) && state.hasMore && !state.isLoading &&
            !state.isLoadingMore && !state.isRefreshing
        ) {
            state = state.copy(isLoadingMore = true, loadMoreError = null)
            // loadMore does not bump the id, so a refresh, keyword change or claim started
            // meanwhile makes this page's result be dropped.
            val currentRequest = requestId
            viewModelScope.launch {
                // Read inside the coroutine from the current state, e.g. page 2 requests page 3;
                // the new page is merged into the list with mergeBy keyed on task id.
                val nextPage = state.page + 1
                when (
                    val result = container.taskRepository().loadTasks(
                        status = "available",
                        page = nextPage,
                        placement = uiConfig().forSurface(ResourceSurface.Task).placement,
                        keyword = state.selectedType,
                        limit = uiConfig().forSurface(ResourceSurface.Task).pageSize
                    )
                ) {
                    is Result.Success -> if (currentRequest == requestId) {
                        state = state.copy(
                            tasks = mergeBy(state.tasks, result.value.tasks) { it.id },
                            page = result.value.page,
                            hasMore = result.value.hasMore,
                            isLoadingMore = false
                        )
                    }
                    is Result.Failure -> if (currentRequest == requestId) {
                        state = state.copy(
                            isLoadingMore = false,
                            loadMoreError = ErrorMapper.message(result.error)
                        )
                    }
                }
            }
        }
    }

    /**
     * Ignored while a refresh runs; the new id makes earlier loads stale, and load(1) later clears
     * isRefreshing.
     */
    fun refreshTasks() {
        if (state.isRefreshing) return
        requestId++
        state = state.copy(isRefreshing = true, isLoadingMore = false, loadMoreError = null, error = null)
        viewModelScope.launch {
            load(1)
        }
    }

    fun refreshRewards() {
        // No user is passed, so loadRewardAdState fetches one; a failed config fetch leaves
        // rewardAd untouched, and requestId is not checked.
        viewModelScope.launch {
            val config = container.adsRepository().loadAdConfig()
            if (config !is Result.Success) return@launch
            val rewardAd = loadRewardAdState(config.value)
            state = state.copy(rewardAd = rewardAd)
        }
    }

    /**
     * Success gives the new value, a disabled feature gives null, and any other case, including a
     * failure or no request, keeps the current sign-in.
     */
    fun resolveSignIn(result: Result<SignInInfo>?): SignInInfo? {
        return if (result is Result.Success) {
            result.value
        } else if (!container.features().isEnabled(Feature.SignIn)) {
            null
        } else {
            state.signIn
        }
    }

    fun buildLimitMessage(slot: AdSlot, watchedToday: Int, nextAllowedAt: Long): String {
        // The daily cap is checked first, e.g. limit 5 with 5 watched gives the used-up text even
        // while a cooldown is also running; a limit of 0 or less never matches.
        return if (slot.dailyLimit > 0 && watchedToday >= slot.dailyLimit) {
            "今天的次数已经用完了，明天再来"
        } else if (nextAllowedAt > System.currentTimeMillis()) {
            "观看间隔中，稍后可继续"
        } else {
            "暂时不可观看，请稍后再试"
        }
    }

    fun setKeyword(keyword: String) {
        if (state.selectedType == keyword) return
        // Pre-increment makes this request the newest, so in-flight loads and pages are discarded.
        val currentRequest = ++requestId
        state = state.copy(
            isLoading = true,
            selectedType = keyword,
            isLoadingMore = false,
            loadMoreError = null,
            error = null
        )
        viewModelScope.launch {
            // No page argument is passed, so the repository's default page is used and its result
            // replaces the list wholesale.
            when (
                val result = container.taskRepository().loadTasks(
                    status = "available",
                    placement = uiConfig().forSurface(ResourceSurface.Task).placement,
                    limit = uiConfig().forSurface(ResourceSurface.Task).pageSize,
                    keyword = keyword
                )
            ) {
                is Result.Success -> if (currentRequest == requestId) {
                    state = state.copy(
                        isLoading = false,
                        tasks = result.value.tasks,
                        taskTypes = result.value.types,
                        page = result.value.page,
                        hasMore = result.value.hasMore
                    )
                }
                is Result.Failure -> if (currentRequest == requestId) {
                    // A failure empties the list and shows a page-level error; page keeps its old
                    // value.
                    state = state.copy(
                        isLoading = false,
                        tasks = emptyList(),
                        hasMore = false,
                        error = ErrorMapper.message(result.error)
                    )
                }
            }
        }
    }

    fun checkIn() {
        // isSigning blocks double taps until the request settles.
        if (state.isSigning) return
        state = state.copy(isSigning = true)
        viewModelScope.launch {
            when (val result = container.signInRepository().checkIn()) {
                is Result.Success -> {
                    val signResult = result.value
                    // 通知已经弹出时不再重复提示
                    val notified = !signResult.alreadySigned &&
                        container.notifier().showNotice("签到成功", signResult.content)
                    state = state.copy(
                        isSigning = false,
                        message = if (notified) {
                            null
                        } else if (signResult.alreadySigned) {
                            "今天已经签过啦"
                        } else {
                            "签到成功"
                        }
                    )
                }
                is Result.Failure -> {
                    state = state.copy(
                        isSigning = false,
                        message = ErrorMapper.message(result.error)
                    )
                    // After a failure the sign-in and wallet are not reloaded.
                    return@launch
                }
            }
            // These reloads run one after the other, and each keeps the old value if it fails.
            val signIn = container.signInRepository().loadSignIn()
            val wallet = container.walletRepository().loadSummary()
            state = state.copy(
                signIn = (signIn as? Result.Success)?.value ?: state.signIn,
                wallet = (wallet as? Result.Success)?.value ?: state.wallet,
                isWalletLoaded = wallet is Result.Success || state.isWalletLoaded
            )
        }
    }

    /**
     * Refetches every page loaded so far in parallel, e.g. page 3 issues pages 1, 2 and 3 with the
     * current keyword, and replaces tasks only when all of them succeed.
     */
    fun claimReward() {
        if (!claiming && !state.isLoadingMore && !state.isRefreshing && !state.isLoading) {
            claiming = true
            val pageCount = state.page
            // The bump makes any in-flight load, loadMore or setKeyword stale while the refetch
            // runs.
            val currentRequest = ++requestId
            viewModelScope.launch {
                try {
                    val userResult = container.userRepository().loadUser()
                    val features = container.features().snapshot()
                    coroutineScope {
                        // 重新拉取已加载的所有页
                        val pages = if (features.has(Feature.Task)) {
                            (1..pageCount).map { page ->
                                async {
                                    container.taskRepository().loadTasks(
                                        status = "available",
                                        page = page,
                                        placement = uiConfig().forSurface(ResourceSurface.Task).placement,
                                        keyword = state.selectedType,
                                        limit = uiConfig().forSurface(ResourceSurface.Task).pageSize
                                    )
                                }
                            }.awaitAll()
                        } else {
                            emptyList()
                        }
                        // A newer request started during the refetch wins, so nothing from this
                        // claim is written.
                        if (currentRequest != requestId) return@coroutineScope
                        val loaded = pages.mapNotNull { (it as? Result.Success)?.value }
                        state = state.copy(
                            features = features,
                            membership = (userResult as? Result.Success)?.value?.membership ?: state.membership,
                            tasks = if (loaded.isNotEmpty() && loaded.size == pages.size) {
                                loaded.flatMap { it.tasks }
                            } else {
                                state.tasks
                            }
                        )
                    }
                } finally {
                    // Cleared in finally so loadMore and later claims are re-enabled even when the
                    // coroutine fails or is cancelled.
                    claiming = false
                }
            }
        }
    }
}

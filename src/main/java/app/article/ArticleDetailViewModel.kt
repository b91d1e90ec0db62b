/*
 * Drives an article detail screen, keeping all UI data in one Compose-observed ArticleState that
 * every operation replaces through copy. load fetches the article detail first, and only on
 * success starts two parallel child coroutines for related articles and the next article, so
 * cancelling the load job cancels all three together. Like toggling, reward claiming and the exit
 * flow each block re-entry with a flag before they launch. A NativePageController pushes native ad
 * slots into the same state and is restarted on every load.
 */
package app.article

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import android.view.ViewGroup
import ads.core.BannerContainer
import ads.core.NativePageController
import app.model.AdDisplayConfig
import app.model.AdType
import app.model.ReadingEntry
import app.net.ApiCall
import app.net.ErrorMessages
import app.startup.AppContainer
import app.startup.LoadResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class ArticleDetailViewModel(
    private val container: AppContainer,
    private val articleId: String,
    private val readingScope: String,
    private val source: String?
) : ViewModel() {

    /**
     * readerScale is read from storage here and again on every load, so a changed setting shows up
     * after a reload.
     */
    private val _state = mutableStateOf(ArticleState(readerScale = container.storage.readerScale()))
    val uiState: ArticleState get() = _state.value

    private val presenter = NativePageController(
        container = container,
        scope = viewModelScope,
        page = "article",
        scene = "article_detail",
        publish = { slot -> _state.value = _state.value.copy(nativeAd = slot) }
    )

    /**
     * Set while the exit flow runs so that repeated closeArticle calls are ignored; cleared in
     * that flow's finally block.
     */
    private var exitStarted = false
    /**
     * Holds the current load coroutine so a new load can cancel the previous one along with its
     * child requests.
     */
    private var job: Job? = null

    init { load() }

    fun pausePresenter() = presenter.stop()

    fun load() {
        job?.cancel()
        // Only the first load shows the full loading state; a reload keeps the already shown
        // detail on screen while it refreshes.
        val firstLoad = _state.value.detail == null
        _state.value = _state.value.copy(
            loading = firstLoad,
            error = null,
            notFound = false,
            readerScale = container.storage.readerScale()
        )
        presenter.start()
        job = viewModelScope.launch {
            val detailResult = async { ApiCall { container.bannerRepository.openReading(articleId) } }.await()

            when (detailResult) {
                is LoadResult.Success -> {
                    val d = detailResult.value
                    _state.value = _state.value.copy(
                        loading = false,
                        detail = d,
                        readReward = d.readReward,
                        relatedLoading = firstLoad && d.entry.categoryId != null
                    )
                    // The related and next-article requests run concurrently as children of job
                    // and each updates only its own fields, so they may finish in either order.
                    launch {
                        val related = fetchRelatedArticles(d.entry)
                        _state.value = _state.value.copy(related = related, relatedLoading = false)
                    }
                    launch {
                        // A failed next-article request leaves nextArticle null instead of setting
                        // an error.
                        val nextResult = ApiCall { container.bannerRepository.getNextReading(articleId, readingScope, source) }
                        _state.value = _state.value.copy(
                            nextArticle = (nextResult as? LoadResult.Success)?.value
                        )
                    }
                }
                is LoadResult.Failure -> {
                    // notFound is true only when the failure code is 30000; any other failure only
                    // sets error.
                    _state.value = _state.value.copy(
                        loading = false,
                        error = ErrorMessages.messageFor(detailResult.error),
                        notFound = detailResult.error.code == 30000
                    )
                }
            }
        }
    }

    /**
     * 读取 article 配置中的 show_related/related_count。
     * 只读取 article 配置。
     */
    private suspend fun fetchRelatedArticles(entry: ReadingEntry): List<ReadingEntry> {
        val base = container.remoteConfig.currentConfig().getPage("article")
        // No related items are returned when show_related is off or the entry has no category.
        if (!base.readBoolean("show_related")) return emptyList()

        // With related_count 3 the request asks for 4 items, drops the current article if it is
        // among them, and keeps at most 3; a failed request yields an empty list.
        val count = base.readIntOrDefault("related_count", 3)
        val categoryId = entry.categoryId ?: return emptyList()

        // 按同分类请求多取一条，再过滤当前内容。
        return when (val related = ApiCall { container.bannerRepository.fetchReadingPage(categoryId = categoryId, pageSize = count + 1, sort = "default") }) {
            is LoadResult.Success -> related.value.items
                .filterNot { it.id == entry.id }
                .take(count)
            is LoadResult.Failure -> emptyList()
        }
    }

    fun attachAdHost(host: ViewGroup) {
        presenter.onViewAttached(host)
    }

    fun detachAdHost(host: ViewGroup) {
        presenter.onViewDetached(host)
    }

    internal fun attachHost(host: BannerContainer) {
        presenter.onViewAttached(host)
    }

    fun toggleFavorite() {
        val current = _state.value.detail ?: return
        // Taps are ignored while a like request is in flight; liking is cleared on both outcomes.
        if (_state.value.liking) return
        val nextLiked = !current.liked
        _state.value = _state.value.copy(liking = true)

        viewModelScope.launch {
            val result = ApiCall { if (nextLiked) container.bannerRepository.likeReading(articleId) else container.bannerRepository.unlikeReading(articleId) }
            when (result) {
                is LoadResult.Success -> {
                    val view = result.value
                    val oldEntry = current.entry
                    // The server's like count and liked flag are applied to the snapshot taken
                    // before the request, rather than flipping the values locally.
                    _state.value = _state.value.copy(
                        liking = false,
                        detail = current.copy(entry = oldEntry.copy(likeCount = view.likeCount), liked = view.liked)
                    )
                }
                is LoadResult.Failure -> {
                    _state.value = _state.value.copy(liking = false, message = ErrorMessages.messageFor(result.error))
                }
            }
        }
    }

    fun checkReadingReward() {
        val rr = _state.value.readReward
        val token = rr.readToken
        // A claim starts only when the reward is claimable, a non-blank token exists and no claim
        // is already running.
        if (!rr.canClaim || token.isNullOrBlank() || _state.value.readClaiming) return
        _state.value = _state.value.copy(readClaiming = true)

        viewModelScope.launch {
            var result = ApiCall { container.bannerRepository.claimRead(articleId, token) }
            // 错误码 -1 时间隔 1 秒重试，最多两次
            for (retry in 0 until 2) {
                // Each of the two passes retries only if the current result failed with code -1,
                // so at most three calls are made; for example, -1, -1 and then success costs two
                // one-second waits.
                if ((result as? LoadResult.Failure)?.error?.code == -1) {
                    delay(1000)
                    result = ApiCall { container.bannerRepository.claimRead(articleId, token) }
                }
            }
            when (val claimResult = result) {
                is LoadResult.Success -> {
                    val claim = claimResult.value
                    // transactionIsNew is true only when a transaction id came back and
                    // recordTransaction returned true.
                    val transactionIsNew = claim.transactionId?.let {
                        container.receiptLedger.recordTransaction(container.storage.sessionVersion.value, it, "阅读奖励", claim.amount)
                    } == true

                    // The sound plays for a granted claim, or for a duplicate whose transaction
                    // was recorded here for the first time.
                    val rewardPlayed = if (claim.granted || (claim.duplicated && transactionIsNew)) {
                        container.receiptLedger.playSound("阅读奖励", claim.amount)
                    } else {
                        false
                    }

                    // A held claim always gets the review message, and a played sound suppresses
                    // any message; otherwise a granted or duplicate claim shows the issued text
                    // and anything else shows the pending text.
                    val message = when {
                        claim.held -> "阅读完成，奖励待风控复核，请通过客服反馈咨询"
                        rewardPlayed -> null
                        claim.granted || claim.duplicated -> "阅读奖励已发放"
                        else -> "奖励发放中，稍后到账"
                    }
                    // Any successful response marks the reward claimed, built from the readReward
                    // captured before the request.
                    _state.value = _state.value.copy(
                        readClaiming = false,
                        readReward = rr.copy(claimed = true),
                        message = message
                    )
                }
                is LoadResult.Failure -> {
                    _state.value = _state.value.copy(readClaiming = false, message = ErrorMessages.messageFor(claimResult.error))
                }
            }
        }
    }

    fun closeArticle(onDone: () -> Unit) {
        // 防止退出流程被重复触发。
        if (exitStarted) return
        exitStarted = true
        _state.value = _state.value.copy(leaving = true)
        viewModelScope.launch {
            try {
                // 按退出场景请求展示决策。
                val decision = withTimeoutOrNull(AdDisplayConfig.adLoadingTimeoutMs) {
                    (container.rewardProcessor.requestDisplayDecision("article_exit", articleId) as? LoadResult.Success)?.value
                }
                // decision is null when the timeout elapses or the request does not succeed, and
                // then no ad is shown; only the first interstitial slot is used.
                if (decision?.allowed == true) {
                    decision.config.getSlotsOfType(AdType.INTERSTITIAL).firstOrNull()?.let { container.payHandler.requestAd(it) }
                }
                // onDone is reached only if nothing above throws.
                onDone()
            } finally {
                // Resetting in finally lets the exit flow start again even after cancellation or
                // an exception.
                exitStarted = false
                _state.value = _state.value.copy(leaving = false)
            }
        }
    }

    /**
     * Clears only the one-off message, not the load error field.
     */
    fun clearError() { _state.value = _state.value.copy(message = null) }
}

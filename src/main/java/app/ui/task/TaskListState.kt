package app.ui.task

import app.model.CouponCategory
import app.model.FeatureFlags
import app.model.InviteMe
import app.model.ReadToday
import app.model.RewardBoxState
import app.model.SignInStatus
import app.model.TaskItem
import app.model.WalletSummary

/**
 * 任务列表页的界面状态 / Task-list page UI state.
 *
 *  加载 / Loading
 *   loading        首次 全屏加载 / first full-screen load.
 *   loaded         首次 加载完成 / first load finished.
 *   refreshing     下拉刷新 / pull-refresh.
 *   loadingMore    底部 加载更多 / load-more pagination.
 *   walletLoaded   余额 加载完成 / wallet fetch finished.
 *   enrollmentsLoaded  任务进程 加载完成 / enrollments fetch finished.
 */
data class TaskListState(
    val loading: Boolean = true,
    val loaded: Boolean = false,
    val refreshing: Boolean = false,
    val tasks: List<TaskItem> = emptyList(),
    /** 选中的 任务类型 / selected task-type key. */
    val selectedType: String? = null,
    /** 任务类型 下拉框 / type-dropdown options. */
    val taskTypes: List<CouponCategory> = emptyList(),
    val rewardEntry: RewardBoxState? = null,
    val signIn: SignInStatus? = null,
    val signing: Boolean = false,
    val readToday: ReadToday? = null,
    val invite: InviteMe? = null,
    val flags: FeatureFlags = FeatureFlags.empty(),
    val page: Int = 1,
    /** 是否还有下一页 / whether a next page exists. */
    val hasMore: Boolean = false,
    val loadingMore: Boolean = false,
    /** loadMore 失败提示 / load-more error. */
    val pageError: String? = null,
    val wallet: WalletSummary = WalletSummary.EMPTY,
    // wallet 加载完成 / wallet fetch finished — counts as done when the state doesn't start loading.
    val walletLoaded: Boolean = !loading,
    // enrollments 加载完成 / enrollments fetch finished — counts as done when the state doesn't start loading.
    val enrollmentsLoaded: Boolean = !loading,
    /** 待领奖 任务 数 / number of claimable rewards. */
    val enrollmentTotal: Int = 0,
    /** 待领奖 / awaiting-reward count. */
    val awaitingReward: Int? = null,
    val error: String? = null,
    /** 一次性操作提示 / a one-shot message. */
    val message: String? = null,
) {
    val isLoading: Boolean get() = loading
    val hasLoaded: Boolean get() = loaded
    val isRefreshing: Boolean get() = refreshing
    val isWalletLoaded: Boolean get() = walletLoaded
}

package app.discover

import app.model.BlockKind
import app.model.ContentMessage
import app.model.DiscoveryBanner
import app.model.FeatureFlags
import app.model.ReadingEntry
import app.model.ShopProduct
import app.model.TaskItem
import app.model.WalletSummary

/** State for the 发现/商城 tab. */
data class DiscoverState(
    val loading: Boolean = true,
    val contentRevision: Int = 0,
    val refreshing: Boolean = false,
    val walletLoading: Boolean = loading,
    val walletLoaded: Boolean = !loading,
    val walletError: String? = null,
    val signInLoading: Boolean = loading,
    val signInLoaded: Boolean = !loading,
    val signInError: String? = null,
    val entriesLoading: Boolean = loading,
    val tasksLoading: Boolean = loading,
    val tasksError: String? = null,
    val productsLoading: Boolean = loading,
    val banners: List<DiscoveryBanner> = emptyList(),
    val bannersLoading: Boolean = loading,
    val bannersError: String? = null,
    val nickname: String = "",
    /** User avatar URL. */
    val avatarUrl: String? = null,
    /** True for a guest session. */
    val isGuest: Boolean = false,
    val levelName: String? = null,
    val continuousDays: Int = 0,
    val signInLadder: List<Int> = emptyList(),
    val signedToday: Boolean = false,
    val wallet: WalletSummary = WalletSummary.EMPTY,
    val entries: List<ReadingEntry> = emptyList(),
    val products: List<ShopProduct> = emptyList(),
    val productsPage: Int = 1,
    val productsHasMore: Boolean = false,
    val productsLoadingMore: Boolean = false,
    val productsError: String? = null,
    val productsMoreError: String? = null,
    val tasks: List<TaskItem> = emptyList(),
    val notices: List<ContentMessage> = emptyList(),
    val noticesError: String? = null,
    val noticesLoading: Boolean = loading,
    val flags: FeatureFlags = FeatureFlags.empty(),
    val error: String? = null,
    val message: String? = null,
) {
    // The names the screens read.
    val isLoading: Boolean get() = loading
    val isRefreshing: Boolean get() = refreshing
    val hasWallet: Boolean get() = walletLoaded
    val isWalletReady: Boolean get() = walletLoaded && !walletLoading
    val balanceError: String? get() = walletError
    val isBannersLoading: Boolean get() = bannersLoading
    val isNoticesLoading: Boolean get() = noticesLoading
    val isSignInLoading: Boolean get() = signInLoading
    val isEntriesLoading: Boolean get() = entriesLoading
    val isTasksLoading: Boolean get() = tasksLoading
    val isProductsLoading: Boolean get() = productsLoading
    val features: FeatureFlags get() = flags
    val audience: FeatureFlags get() = flags
    /** Raised after each completed refresh, so the collection sections load again. */
    val selectedTab: Int get() = contentRevision
    val isLoggedIn: Boolean get() = !isGuest
    val isSignedToday: Boolean get() = signedToday
    val streakDays: Int get() = continuousDays
    val rewards: List<Int> get() = signInLadder

    fun blockKinds(): Set<BlockKind> = BlockKind.entries.filter(flags::isEnabled).toSet()
}

/** The home state under the name of the header's coin capsule. */
typealias DiscoverUiState = DiscoverState

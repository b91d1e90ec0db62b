package app.discover

import app.model.FeatureFlags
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
    val banners: List<Banner> = emptyList(),
    val bannersLoading: Boolean = loading,
    val bannersError: String? = null,
    val nickname: String = "",
    /** User avatar URL. */
    val avatarUrl: String? = null,
    /** True for a guest session. */
    val isGuest: Boolean = false,
    val levelName: String? = null,
    val continuousDays: Int = 0,
    val signInLadder: List<RewardTier> = emptyList(),
    val signedToday: Boolean = false,
    val wallet: WalletSummary = WalletSummary.EMPTY,
    val entries: List<StoreEntry> = emptyList(),
    val products: List<StoreProduct> = emptyList(),
    val productsPage: Int = 1,
    val productsHasMore: Boolean = false,
    val productsLoadingMore: Boolean = false,
    val productsError: String? = null,
    val productsMoreError: String? = null,
    val tasks: List<StoreTask> = emptyList(),
    val notices: List<String> = emptyList(),
    val noticesError: String? = null,
    val noticesLoading: Boolean = loading,
    val flags: FeatureFlags = FeatureFlags.EMPTY,
    val error: String? = null,
    val message: String? = null,
)

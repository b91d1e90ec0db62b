/*
 * Immutable UI state for a paginated, filterable reading list, grouping load flags, paging,
 * category filters, sort order, wallet and ad placement data.
 */
package app.reader

import app.model.AdStrategy
import app.model.WalletSummary

/**
 * The defaults describe a first load in progress: loading is true, page is 1, nothing is loaded
 * yet, scope is auto, and sorting is by published descending.
 */
internal data class ReadingState(
    val loading: Boolean = true,
    val loaded: Boolean = false,
    val refreshing: Boolean = false,
    val entries: List<ReadingEntry> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    val hasMore: Boolean = false,
    val loadingMore: Boolean = false,
    val moreError: String? = null,
    val categories: List<ReadingCategory> = emptyList(),
    val categoriesError: String? = null,
    val filterKeys: Set<String> = emptySet(),
    val selectedCategoryId: String? = null,
    val scope: String = "auto",
    val hasSubscriptions: Boolean = false,
    val snapshotAt: String? = null,
    val subscriptionRevision: Int = 0,
    val sort: String = "published",
    val direction: String = "desc",
    val wallet: WalletSummary = WalletSummary.Empty(),
    val nativeSlots: List<NativeAdSlot> = emptyList(),
    val adStrategy: AdStrategy = AdStrategy(0, 0, emptyList()),
    val error: String? = null,
    val message: String? = null
)

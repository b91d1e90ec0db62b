/*
 * Immutable state of the main reading list screen, combining paged entries and their total,
 * categories and category errors, filter keys, subscription scope, sort order, wallet summary and
 * native ad slots. Defaults describe a first load: loading true, nothing loaded, page 1, scope
 * "auto", sorted by "published" in "desc" order, with an empty wallet and ad strategy.
 */
package app.ui.reading

import app.model.AdSlot
import app.model.AdStrategy
import app.model.ReadingCategory
import app.model.ReadingEntry
import app.model.WalletSummary

data class ReadingState(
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
    val wallet: WalletSummary = WalletSummary.EMPTY,
    val nativeSlots: List<AdSlot> = emptyList(),
    val adStrategy: AdStrategy = AdStrategy(0, 0, emptyList()),
    val error: String? = null,
    val message: String? = null,
)

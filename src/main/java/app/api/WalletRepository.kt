/*
 * Loads the wallet summary and transactions, and relays each summary to observers only while the
 * signed-in session is the one that produced it. fetchSummary tags its result with the session
 * user id and revision read before the request and publishes it to a shared StateFlow only if both
 * are unchanged afterwards. observeSummary captures the session at registration and forwards a
 * snapshot only when the snapshot's tags, the captured values and the live session all agree.
 * Because StateFlow replays its latest value, an observer registered after a fetch still receives
 * the current snapshot.
 */
package app.api

import app.model.Page
import app.model.WalletSummary
import app.model.WalletTransaction
import app.net.ApiCall
import app.net.ApiClient
import app.realtime.AdSession
import app.startup.LoadResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import org.json.JSONObject

class WalletRepository(
    private val api: ApiClient,
    private val session: AdSession
) {

    data class Snapshot(
        val userId: String?,
        val revision: Long,
        val summary: WalletSummary
    )

    /**
     * Null until the first published fetch; each accepted fetch replaces the previous value.
     */
    private val snapshotState = MutableStateFlow<Snapshot?>(null)

    /**
     * Collects [WalletSummary] emissions bound to the user session active at
     * registration time. Emissions tagged with a different user id or revision
     * are discarded.
     */
    fun observeSummary(scope: CoroutineScope, onSummary: (WalletSummary) -> Unit) {
        /**
         * Captured once, so after a user or revision change this collector forwards nothing more;
         * it runs until the scope is cancelled.
         */
        val owner = session.currentUserId()
        val bornRevision = session.currentRevision()
        scope.launch {
            // filterNotNull skips the initial null, so nothing is delivered before the first
            // published fetch.
            snapshotState.filterNotNull().collect { snapshot ->
                val isCurrent = snapshot.userId == owner &&
                        snapshot.revision == bornRevision &&
                        session.currentUserId() == owner &&
                        session.currentRevision() == bornRevision
                if (isCurrent) onSummary(snapshot.summary)
            }
        }
    }

    suspend fun fetchSummary(): LoadResult<WalletSummary> {
        return ApiCall {
            val owner = session.currentUserId()
            val bornRevision = session.currentRevision()
            val summary = WalletSummary.fromJson(api.get("/app/wallet") as? JSONObject)
            // If the user signs out or the revision changes while the request is in flight, the
            // summary is still returned to this caller but not shared with observers.
            if (owner == session.currentUserId() && bornRevision == session.currentRevision()) {
                snapshotState.value = Snapshot(owner, bornRevision, summary)
            }
            summary
        }
    }

    suspend fun listTransactions(
        page: Int = 1,
        pageSize: Int = 20,
        type: String? = null,
        reason: String? = null
    ): LoadResult<Page<WalletTransaction>> {
        return ApiCall {
            // type and reason stay in the map even when null.
            val params = mapOf(
                "page" to page.toString(),
                "page_size" to pageSize.toString(),
                "type" to type,
                "reason" to reason
            )
            val obj = api.get("/app/wallet/transactions", params)
            Page.fromJson(obj as? JSONObject) { WalletTransaction.fromJson(it) }
        }
    }

    /**
     * Always uses the default page size of 20 and no type filter.
     */
    suspend fun fetchTransactions(page: Int = 1, reason: String? = null) = listTransactions(page = page, reason = reason)

    suspend fun fetchTransaction(id: String): LoadResult<WalletTransaction> {
        return ApiCall {
            // requireNotNull throws IllegalArgumentException when the client returns null, before
            // any parsing.
            requireNotNull(api.getJsonObject("/app/wallet/transactions/$id"))
                .let { WalletTransaction.fromJson(it) }
        }
    }
}

/*
 * Wraps the HTTP reading, banner, like, recommendation and subscription endpoints of ApiClient and
 * parses each JSON response into a model object. The subscription set of the current account is
 * cached in a StateFlow. getSubscriptions and updateSubscriptions write that cache only if the
 * account did not change while their request ran. The init collector clears the cache when the
 * account key no longer matches its userId. Opening a reading emits its id on readEventFlow, and a
 * stored subscription update emits a signal on subscriptionEventFlow.
 */
package app.api

import app.model.JsonFields
import app.model.Page
import app.model.ReadingEntry
import app.model.DiscoveryBanner
import app.model.LikeResult
import app.model.ReadClaimResult
import app.model.ReadingDetail
import app.model.ReadingCategory
import app.model.ReadingSubscriptions
import app.net.ApiCall
import app.net.ApiClient
import app.realtime.AdSession
import app.startup.LoadResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reading, banner and subscription requests, with the cached subscription
 * state of the current account.
 */
public class ReadingRepository(
    private val api: ApiClient,
    private val account: AdSession?,
    scope: CoroutineScope?,
) {
    /**
     * Null means no subscription set is held for the current account. Only getSubscriptions and
     * updateSubscriptions store a value here, and the account collector in init resets it.
     */
    private val subscriptionState =
        MutableStateFlow<ReadingSubscriptions?>(null)
    public val subscriptionStateFlow: StateFlow<ReadingSubscriptions?> =
        subscriptionState.asStateFlow()
    /**
     * With one buffer slot, tryEmit never suspends. If a signal is still undelivered to a
     * subscriber, the next tryEmit returns false and that signal is lost.
     */
    private val subscriptionEvents =
        MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    public val subscriptionEventFlow: SharedFlow<Unit> =
        subscriptionEvents.asSharedFlow()
    /**
     * Holds up to 16 undelivered reading ids. Further tryEmit calls fail and their ids are dropped
     * until subscribers catch up.
     */
    private val readEvents =
        MutableSharedFlow<String>(extraBufferCapacity = 16)
    public val readEventFlow: SharedFlow<String> =
        readEvents.asSharedFlow()
    /**
     * The cache is reset automatically only when both an account session and a scope are given.
     * Otherwise a stored set stays until the next successful write.
     */
    init {
        if (account != null && scope != null) {
            scope.launch {
                account.accountKey.collect { accountId ->
                    if (subscriptionState.value?.userId != accountId) {
                        // A cached set owned by another user is dropped. For example, userId "a"
                        // with key "b" becomes null, while key "a" keeps it.
                        subscriptionState.value = null
                    }
                }
            }
        }
    }

    /**
     * A response that is not a JSONArray reaches toJsonObjectList as null.
     */
    public suspend fun getBanners(): List<DiscoveryBanner> =
        JsonFields.toJsonObjectList(api.get("/app/banners") as? JSONArray).map(DiscoveryBanner.Companion::fromJson)
    /**
     * requireNotNull throws IllegalArgumentException if no JSON object comes back.
     */
    public suspend fun getBanner(id: String): DiscoveryBanner =
        DiscoveryBanner.fromJson(
            requireNotNull(api.getJsonObject("/app/banners/$id"))
        )

    public suspend fun getReadingCategories(): List<ReadingCategory> =
        JsonFields.toJsonObjectList(api.get("/app/reading/categories") as? JSONArray).map(ReadingCategory.Parser::parseReadingCategory)

    /** The reading categories as a LoadResult (the list view model's call). */
    public suspend fun fetchCategories(): LoadResult<List<ReadingCategory>> = ApiCall { getReadingCategories() }

    /** One page of the feed as a LoadResult (the list view model's call). */
    public suspend fun fetchPage(
        page: Int,
        pageSize: Int,
        categoryId: String? = null,
        sort: String,
        direction: String,
        scope: String,
        snapshotAt: String? = null,
        subscriptionRevision: Int? = null,
    ): LoadResult<Page<ReadingEntry>> = ApiCall {
        // Null is passed as q, so feed pages never carry a search term.
        fetchReadingPage(page, pageSize, null, categoryId, sort, direction, scope, snapshotAt, subscriptionRevision)
    }

    /** One page of the articles the user liked (GET /app/reading/favorites). */
    public suspend fun fetchFavorites(page: Int): LoadResult<Page<ReadingEntry>> = ApiCall {
        Page.fromJson(api.getJsonObject("/app/reading/favorites", mapOf("page" to page.toString())), ReadingEntry.Companion::fromJson)
    }

    /**
     * The read token travels in the POST body under read_token, not in the path.
     */
    public suspend fun claimRead(id: String, token: String): ReadClaimResult =
        ReadClaimResult.fromJson(api.postJson(
            "/app/reading/$id/read-claim",
            JSONObject().put("read_token", token),
        ))

    public suspend fun likeReading(id: String): LikeResult =
        LikeResult.parse(api.postJson("/app/reading/$id/like", JSONObject()))

    /**
     * A DELETE response that is not a JSONObject is handed to parse as null.
     */
    public suspend fun unlikeReading(id: String): LikeResult =
        LikeResult.parse(api.delete("/app/reading/$id/like") as? JSONObject)

    /**
     * Returns null when getJsonObject yields null. categoryId may itself be null in the query map.
     */
    public suspend fun getNextReading(
        id: String,
        scope: String,
        categoryId: String?,
    ): ReadingEntry? = api.getJsonObject(
        "/app/reading/$id/next",
        mapOf("scope" to scope, "category_id" to categoryId),
    )?.let(ReadingEntry.Companion::fromJson)

    /** Fetch one page of readings for the given filters. */
    public suspend fun fetchReadingPage(
        page: Int = 1,
        pageSize: Int = 20,
        q: String? = null,
        categoryId: String? = null,
        sort: String = "default",
        direction: String = "desc",
        scope: String = "all",
        snapshotAt: String? = null,
        subscriptionRevision: Int? = null,
    ): Page<ReadingEntry> {
        // Numbers are sent as strings. For example, page 2 and pageSize 20 become "2" and "20",
        // and subscriptionRevision is converted only when present.
        val query = mapOf(
            "page" to page.toString(),
            "page_size" to pageSize.toString(),
            "q" to q,
            "category_id" to categoryId,
            "sort" to sort,
            "direction" to direction,
            "scope" to scope,
            "snapshot_at" to snapshotAt,
            "subscription_revision" to subscriptionRevision?.toString(),
        )
        return Page.fromJson(
            api.getJsonObject("/app/reading", query)
        , ReadingEntry.Companion::fromJson)
    }

    public suspend fun openReading(id: String): ReadingDetail =
            ReadingDetail.parse(
                api.getJsonObject("/app/reading/$id")
            ).also {
                // The id is emitted only after parsing succeeds, so a failed open emits nothing.
                readEvents.tryEmit(id)
            }

    public suspend fun getRecommendations(
        pageSize: Int,
        question: String?,
    ): Page<ReadingEntry> = Page.Companion.fromJson(
        api.getJsonObject("/app/reading/recommendations", mapOf(
            "page_size" to pageSize.toString(),
            "q" to question,
        )),
        ReadingEntry.Companion::fromJson,
    )

    /** Replace the subscribed category set of the given owner. */
    public suspend fun updateSubscriptions(
        categoryIds: Set<String>,
        revision: Int,
        owner: String,
    ): ReadingSubscriptions {
        // The caller's owner must be the signed-in user before the request starts. With no account
        // session, startedOwner is null and never equals owner, so the call always throws.
        val startedOwner = account?.currentUserId()
        if (startedOwner != owner) throw CancellationException("Account changed")
        // The set is copied to a list for JSONArray, so the id order follows the set's iteration
        // order.
        val body = JSONObject()
            .put("category_ids", org.json.JSONArray(categoryIds.toList()))
            .put("revision", revision)
        // The cast throws if the PUT response is not a JSONObject.
        val result = ReadingSubscriptions.fromJson(
            api.put("/app/reading/subscriptions", body) as JSONObject,
        )
        // If the account switched during the request, the result is discarded. A
        // CancellationException ends the caller as a cancellation rather than an error.
        if (startedOwner != account?.currentUserId()) {
            throw CancellationException("Account changed")
        }
        // Only the same accepted owner may advance the singleton state.
        subscriptionState.value = result
        // The state is set before the signal, so collectors that react to it read the new set.
        subscriptionEvents.tryEmit(Unit)
        return result
    }

    /** Fetch the subscribed set and replace the cached state. */
    public suspend fun getSubscriptions(): ReadingSubscriptions {
        // Unlike updateSubscriptions, no owner is checked up front. Only the before and after user
        // ids are compared.
        val startedOwner = account?.currentUserId()
        val result = ReadingSubscriptions.fromJson(
            requireNotNull(api.getJsonObject("/app/reading/subscriptions")),
        )
        if (startedOwner != account?.currentUserId()) {
            throw CancellationException("Account changed")
        }
        // No subscription event is emitted here, only the state is replaced.
        subscriptionState.value = result
        return result
    }

    /** Fetch the like status of one reading. */
    public suspend fun getLikeStatus(id: String): LikeResult =
        LikeResult.parse(
            api.get("/app/reading/$id/like") as? JSONObject
        )
}

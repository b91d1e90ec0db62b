/*
 * Loads the client ad config and legal items, from the API or from JSON kept in the session.
 * Parsed config is cached by its raw stored string and by the identity of the current style, so
 * repeated reads skip parsing. fetchConfig runs loads one at a time under a mutex, and a counter
 * lets callers that waited behind a finished load return its result instead of fetching again. A
 * successful load drops the "ui" block, stores the rest in the session, refreshes the cache and
 * then passes the config to onConfig.
 */
package app.ads

import app.config.CurrencyUnit
import app.model.BrandStyle
import app.model.ClientConfig
import app.model.JsonFields
import app.model.LegalDocument
import app.model.VersionCheck
import app.net.ApiCall
import app.net.ApiClient
import app.realtime.AdSession
import app.realtime.StyleCache
import app.startup.LoadResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class ConfigRepository(
    private val apiClient: ApiClient,
    private val session: AdSession,
    private val ui: StyleCache,
    private val onConfig: (ClientConfig) -> Unit,
) {
    private val mutex = Mutex()

    /**
     * Raised once per finished load under the mutex and read before locking, which is why it is
     * volatile.
     */
    @Volatile
    private var version = 0L
    private var cachedDecision: ClientConfig? = null
    private var cachedSnapshot: LoadResult<ClientConfig>? = null
    private var lastSessionKey: String? = null

    @Synchronized
    fun loadDecision(): ClientConfig? {
        val raw = session.readConfigJson()
        if (raw == null) {
            lastSessionKey = null
            cachedDecision = null
            return null
        }
        if (lastSessionKey != raw || cachedDecision?.ui !== ui.style) {
            val json = JsonFields.parseJsonOrNull(raw)
            cachedDecision = json?.let { ClientConfig.factory.parse(it, ui.style ?: BrandStyle.DEFAULT) }
            lastSessionKey = raw
        }
        return cachedDecision
    }

    fun loadItems(): List<LegalDocument> {
        val raw = session.readLegalJson() ?: return emptyList()
        val json = JsonFields.parseJsonOrNull(raw) ?: return emptyList()
        return JsonFields.optJSONObjectList(json, "items").map { LegalDocument.parse(it) }
    }

    suspend fun checkVersion(): LoadResult<VersionCheck> = ApiCall.call {
        VersionCheck.fromJson(
            apiClient.getJsonObject(
                "/app/version/check",
                mapOf(
                    "version_code" to CurrencyUnit.versionCode().toString(),
                    "channel" to CurrencyUnit.channel(),
                    "platform" to "android",
                ),
            ),
        )
    }

    suspend fun fetchConfig(): LoadResult<ClientConfig> {
        // Example: two callers both read 0; the first loads and sets 1, then the second sees 0 !=
        // 1 and returns the first snapshot.
        val before = version
        return mutex.withLock {
            // Another caller finished a load while this one waited for the lock; reuse its result.
            if (before != version) return@withLock requireNotNull(cachedSnapshot)
            val next = ApiCall.call { loadConfig() }
            cachedSnapshot = next
            version += 1
            next
        }
    }

    private suspend fun loadConfig(): ClientConfig {
        ui.resolveStyle()
        val response = apiClient.getJsonObject(
            path = "/app/config/client",
            query = mapOf("system" to "android", "brand" to CurrencyUnit.brand()),
        )

        // With no response, it falls back to the stored config, or to defaults with the current
        // style.
        if (response == null) {
            return withContext(Dispatchers.IO) {
                loadDecision() ?: ClientConfig.factory.parse(null, ui.style ?: BrandStyle.DEFAULT)
            }
        }

        val brandStyle = ui.loadStyle(response.optJSONObject("ui"))
        val decision = withContext(Dispatchers.IO) {
            // The style block is loaded separately, so it is dropped before storing, and the write
            // is skipped when the text is unchanged.
            response.remove("ui")
            response.toString().let { config ->
                if (config != session.readConfigJson()) {
                    session.writeConfigJson(config)
                }
                ClientConfig.factory.parse(response, brandStyle ?: BrandStyle.DEFAULT).also { next ->
                    synchronized(this@ConfigRepository) {
                        lastSessionKey = config
                        cachedDecision = next
                    }
                }
            }
        }
        onConfig(decision)
        return decision
    }

    suspend fun fetchLegalItems(): LoadResult<List<LegalDocument>> = ApiCall.call {
        val response: JSONObject? = apiClient.getJsonObject(
            path = "/app/legal",
            query = mapOf("system" to "android", "brand" to CurrencyUnit.brand()),
        )
        val items = JsonFields.optJSONObjectList(response, "items").map { LegalDocument.parse(it) }
        response?.let { session.writeLegalJson(it.toString()) }
        items
    }
}

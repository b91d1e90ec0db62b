/*
 * Keeps the client configuration in step across the network, session storage and an in-memory
 * parse cache. Client config fetches hand the "ui" section to UiPreferences, save the rest as raw
 * JSON and cache its parsed form keyed on that JSON and the current theme. refreshItem serializes
 * refreshes with a mutex and a version counter so that waiting callers reuse a finished fetch.
 */
package app.api

import app.info.AppInfo
import app.model.ClientConfig
import app.model.JsonFields
import app.model.LegalDocument
import app.model.ResourceBundle
import app.model.VersionCheck
import app.network.AdApi
import app.network.runApiCall
import app.result.Result
import app.storage.EntitlementStore
import app.storage.SessionStore
import app.storage.UiPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ConfigRepository(
    private val api: AdApi,
    private val session: SessionStore,
    private val entitlements: EntitlementStore,
    private val ui: UiPreferences,
) {
    /**
     * Incremented under the mutex after each completed refresh, together with setting cachedItem.
     */
    @Volatile var cacheVersion: Long = 0
    var cachedItem: Result? = null
        private set

    private val mutex = Mutex()
    private var cachedJson: String? = null
    private var cachedConfig: ClientConfig? = null

    @Synchronized
    fun loadCachedConfig(): ClientConfig? {
        val raw = session.readConfigJson()
        if (raw == null) {
            cachedJson = null
            cachedConfig = null
            return null
        }
        val current = cachedConfig
        // A reparse happens only when the stored JSON or the theme changed; for example, the same
        // raw JSON with a switched theme is parsed again with the new theme.
        if (cachedJson == raw && current?.defaultTheme == ui.theme) return cachedConfig
        cachedJson = raw
        val root = JsonFields.parseObject(raw)
        cachedConfig = root?.let { ClientConfig.parse(it, ui.theme) }
        return cachedConfig
    }

    fun loadCachedItems(): List<LegalDocument> {
        // Missing or unparsable stored JSON yields an empty list.
        val raw = session.readItemsJson() ?: return emptyList()
        val root = JsonFields.parseObject(raw) ?: return emptyList()
        return JsonFields.getArray(root, "items").map { LegalDocument.parse(it) }
    }

    suspend fun checkVersion(): Result = runApiCall {
        val json = api.get(
            "/app/version/check",
            mapOf("version_code" to AppInfo.VERSION_CODE.toString(), "channel" to AppInfo.CHANNEL),
        )
        VersionCheck.parse(json)
    }

    suspend fun refreshItem(): Result {
        // The version is read before waiting for the lock, so a refresh finished meanwhile is reused.
        val observedVersion = cacheVersion
        return mutex.withLock {
            // A changed version means another caller finished a refresh while this one waited, so
            // its stored result is returned without a network call.
            if (observedVersion != cacheVersion) return@withLock requireNotNull(cachedItem)
            runApiCall { fetchClientConfig() }.also {
                cachedItem = it
                cacheVersion += 1
            }
        }
    }

    suspend fun fetchLegalDocs(): Result = runApiCall {
        val root = api.get("/app/legal", mapOf("system" to "android", "brand" to AppInfo.PRODUCT_FLAVOR))
        val items = JsonFields.getArray(root, "items").map { LegalDocument.parse(it) }
        // The saved JSON is what loadCachedItems reads back later.
        root?.let { session.saveItemsJson(it.toString()) }
        items
    }

    private suspend fun fetchClientConfig(): ClientConfig {
        ui.load()
        val root = api.get("/app/config/client", mapOf("system" to "android", "brand" to AppInfo.PRODUCT_FLAVOR))
            ?: return readCachedConfig()
        val theme = ui.applyConfig(root.optJSONObject("ui"))
        return withContext(Dispatchers.IO) { storeClientConfig(root, theme) }
            .also { entitlements.save(it.entitlements) }
    }

    private suspend fun readCachedConfig(): ClientConfig = withContext(Dispatchers.IO) {
        loadCachedConfig() ?: ClientConfig.parse(null, ui.theme)
    }

    private suspend fun storeClientConfig(root: JSONObject, theme: ResourceBundle): ClientConfig {
        // The "ui" section was already passed to ui.applyConfig; removing it keeps it out of the
        // saved JSON and the cache key.
        root.remove("ui")
        val raw = root.toString()
        if (raw != session.readConfigJson()) session.saveConfigJson(raw)
        return ClientConfig.parse(root, theme).also {
            // This uses the same lock as loadCachedConfig, so the raw JSON and its parsed config
            // change together.
            synchronized(this) {
                cachedJson = raw
                cachedConfig = it
            }
        }
    }
}

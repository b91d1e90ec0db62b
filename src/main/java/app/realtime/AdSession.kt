/*
 * The app's session store, kept in SharedPreferences: the signed-in session (token, user and its
 * state), the agreement consents, cached server JSON, per-day ad counters and one-off flags. The
 * process session is restarted once per fresh process by MainActivity.
 */
package app.realtime

import android.content.Context
import android.content.SharedPreferences
import android.util.AtomicFile
import app.config.CurrencyUnit
import app.util.DateFormatter
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

class AdSession(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("ad-session", Context.MODE_PRIVATE)
    private val filesDir: File = context.filesDir
    private val cacheDir: File = context.cacheDir
    private val lock = Any()

    private val revision = MutableStateFlow(prefs.getLong(KEY_REVISION, 0L))
    private val navPrefix = MutableStateFlow("")
    private val sessionStart = MutableStateFlow(0L)
    private val userIdState = MutableStateFlow(prefs.getString("user_id", null))
    private val versionState = MutableStateFlow(0L)

    /** The signed-in user's id as it changes: a new value is another account. */
    val accountKey: StateFlow<String?> = userIdState

    /** Raised each time a session is saved or its token dropped. */
    val sessionVersion: StateFlow<Long> = versionState

    // --- The signed-in session ---

    var token: String?
        get() = prefs.getString("token", null)
        set(value) = prefs.edit().putString("token", value).apply()

    var userId: String?
        get() = prefs.getString("user_id", null)
        set(value) {
            prefs.edit().putString("user_id", value).apply()
            userIdState.value = value
        }

    var isGuest: Boolean
        get() = prefs.getBoolean("is_guest", false)
        set(value) = prefs.edit().putBoolean("is_guest", value).apply()

    var phone: String?
        get() = prefs.getString("phone", null)
        set(value) = prefs.edit().putString("phone", value).apply()

    var nickname: String?
        get() = prefs.getString("nickname", null)
        set(value) = prefs.edit().putString("nickname", value).apply()

    /** Set when the server revoked the session; no guest session replaces it until a new login. */
    var revoked: Boolean
        get() = prefs.getBoolean("revoked", false)
        set(value) = prefs.edit().putBoolean("revoked", value).apply()

    /** The message the server revoked the session with, until it is shown and cleared. */
    var revokedMessage: String?
        get() = prefs.getString("revoked_message", null)
        set(value) = prefs.edit().putString("revoked_message", value).apply()

    /** Set when an expired login needs the user to sign in again. */
    var loginNeeded: Boolean
        get() = prefs.getBoolean("login_needed", false)
        set(value) = prefs.edit().putBoolean("login_needed", value).apply()

    /** A login that was started and not yet finished, cleared once a session is saved. */
    var pendingSession: String?
        get() = prefs.getString("pending_session", null)
        set(value) = prefs.edit().putString("pending_session", value).apply()

    /**
     * A guest session can be replaced silently; a signed-in user's refused token means the login
     * itself has expired.
     */
    val isLoginValid: Boolean
        get() = token.isNullOrBlank() || isGuest

    /** This installation's id, made once. */
    val deviceId: String
        get() = prefs.getString("device_id", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("device_id", it).apply()
        }

    /** The identity a request was sent for, to tell an account switch during the call. */
    fun getUserHash(): String = userId.orEmpty()

    fun currentUserId(): String? = userId

    fun userKey(): String = getUserHash()

    fun isGuestUser(): Boolean = isGuest

    fun userId(): String? = userId

    @JvmName("isGuestNow")
    fun isGuest(): Boolean = isGuest
    // The product page's saved exchange request, per account and product, kept until its outcome is known.
    fun currentAccountId(): String? = userId
    fun loadExchangeRecord(productId: String, accountId: String?): JSONObject? = prefs.getString("exchange:$accountId:$productId", null)?.let { runCatching { JSONObject(it) }.getOrNull() }
    fun saveExchangeRecord(productId: String, accountId: String?, record: JSONObject?): Boolean =
        prefs.edit().apply { if (record == null) remove("exchange:$accountId:$productId") else putString("exchange:$accountId:$productId", record.toString()) }.commit()

    /** Saves a whole new session. */
    fun saveSession(userId: String?, token: String?, nickname: String, avatarUrl: String?, status: String, phone: String?) {
        prefs.edit()
            .putString("user_id", userId)
            .putString("token", token)
            .putString("nickname", nickname)
            .putString("avatar_url", avatarUrl)
            .putString("status", status)
            .putString("phone", phone)
            .putLong("updated_at", System.currentTimeMillis())
            .remove("revoked")
            .remove("revoked_message")
            .apply()
        userIdState.value = userId
        versionState.value++
    }

    /** Ends the signed-in session after a revoke: no token, no user. */
    fun clearLogin() {
        prefs.edit().remove("token").remove("user_id").apply()
        userIdState.value = null
        versionState.value++
    }

    fun clearTokens() {
        prefs.edit().remove("token").apply()
        versionState.value++
    }

    /** The store's revision, one value with [revisionFlow]: a sign-in does not raise it (the account check is the user id). */
    fun currentRevision(): Long = revision.value

    /** When the session was last saved; entitlements cached before it are stale. */
    fun updatedAt(): Long = prefs.getLong("updated_at", 0L)

    fun cachedFeaturesJson(): String? = prefs.getString("features", null)

    fun saveFeaturesJson(json: String?) {
        prefs.edit().putString("features", json).apply()
    }

    // --- Consents and cached server JSON ---

    /** Consents as agreement type to consented version. */
    fun consentMap(): Map<String, String> {
        val json = prefs.getString("consents", null)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return emptyMap()
        return json.keys().asSequence().associateWith { json.optString(it) }
    }

    fun saveAgreementConsents(consents: Map<String, String>) {
        prefs.edit().putString("consents", JSONObject(consentMap() + consents).toString()).apply()
    }

    fun readConfigJson(): String? = prefs.getString("client_config", null)

    fun writeConfigJson(json: String) {
        prefs.edit().putString("client_config", json).apply()
    }

    fun readLegalJson(): String? = prefs.getString("legal", null)

    fun writeLegalJson(json: String) {
        prefs.edit().putString("legal", json).apply()
    }

    /** The version of the stored style; a new session revision makes older style work stale. */
    fun styleVersion(): Long = revision.value

    fun storageLock(): Any = lock

    fun styleFile(): AtomicFile = AtomicFile(File(filesDir, "brand-style.json"))

    // --- One-off flags ---

    fun isInstallationIntroPending(): Boolean = !prefs.getBoolean("intro_done", false)

    /** Marks the installation intro as seen; false when that could not be saved. */
    fun isSplashShownToday(): Boolean = prefs.edit().putBoolean("intro_done", true).commit()

    fun isSplashAdEnabled(): Boolean = !isInstallationIntroPending()

    /** Whether the client config (with its reward settings) has been loaded and kept. */
    fun isRewardConfigLoaded(): Boolean = readConfigJson() != null

    /** Whether the new-user reward prompt was finished for this user. */
    fun isRewardPromptDone(userId: String): Boolean = prefs.getBoolean("reward_prompt_done:$userId", false)

    // The new-user reward prompt's names: the user it is for, the session it was read in, and its done mark.
    fun rewardVersion(): StateFlow<Long> = sessionVersion
    fun currentCode(): String? = userId
    fun currentVersion(): Long = sessionVersion.value
    fun isHeld(code: String): Boolean = isRewardPromptDone(code)
    fun acknowledge(code: String) {
        prefs.edit().putBoolean("reward_prompt_done:$code", true).apply()
    }

    /** Whether the account's registration reward claim is kept on this device. */
    fun isAccountStored(accountId: String): Boolean = accountId in prefs.getStringSet("claim_accounts", emptySet()).orEmpty()

    fun keepAccount(accountId: String) {
        prefs.edit().putStringSet("claim_accounts", prefs.getStringSet("claim_accounts", emptySet()).orEmpty() + accountId).apply()
    }

    fun clearAccount(accountId: String) {
        prefs.edit().putStringSet("claim_accounts", prefs.getStringSet("claim_accounts", emptySet()).orEmpty() - accountId).apply()
    }

    /** The server the session lives on: a session is only valid against the server it came from. */
    val regionId: String
        get() = CurrencyUnit.baseUrl()
    val region: String get() = regionId

    // --- Startup voice ---

    private var voicePending = false

    /** Whether the startup voice is still to be played in this process session. */
    fun hasPendingSync(): Boolean = voicePending

    fun markVoiceHandled() {
        voicePending = false
    }

    fun voicePlaysToday(): Int = prefs.getInt("voice:${DateFormatter.businessDayKey(System.currentTimeMillis())}", 0)

    fun countVoicePlay() {
        val key = "voice:${DateFormatter.businessDayKey(System.currentTimeMillis())}"
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply()
    }

    // --- Per-day ad counters ---

    fun markShown(slotCode: String) {
        val day = DateFormatter.businessDayKey(System.currentTimeMillis())
        prefs.edit()
            .putInt("ipu:$day", getTotalIpu(day) + 1)
            .putInt("ipu:$slotCode:$day", getSlotIpu(slotCode, day) + 1)
            .putLong("shown_at:$slotCode", System.currentTimeMillis())
            .apply()
    }

    fun getTotalIpu(day: String): Int = prefs.getInt("ipu:$day", 0)

    fun getSlotIpu(slotCode: String, day: String): Int = prefs.getInt("ipu:$slotCode:$day", 0)

    fun getLastShownAt(slotCode: String): Long = prefs.getLong("shown_at:$slotCode", 0L)

    // --- Process session and revision ---

    /** Starts a new process session: a new navigation prefix and start time. */
    fun resetProcessSession() {
        voicePending = true
        sessionStart.value = System.currentTimeMillis()
        navPrefix.value = UUID.randomUUID().toString()
    }

    fun navPrefixFlow(): StateFlow<String> = navPrefix

    /** The channel page's names: the session's version, its flow, and a login not yet finished. */
    fun sessionId(): Long = versionState.value
    fun sessionFlow(): StateFlow<Long> = versionState
    fun pendingSession(): String? = pendingSession

    fun revisionFlow(): StateFlow<Long> = revision

    fun sessionStartFlow(): StateFlow<Long> = sessionStart

    private companion object {
        const val KEY_REVISION = "revision"
    }

    // --- Display preferences ---

    /** The user's choice of the dark theme; off until set in settings. */
    var darkMode: Boolean
        get() = prefs.getBoolean("dark_mode", false)
        set(value) = prefs.edit().putBoolean("dark_mode", value).apply()

    /** The reading text scale chosen in settings; 1 until set. */
    fun readerScale(): Float = prefs.getFloat("reader_scale", 1f)

    fun setReaderScale(value: Float) = prefs.edit().putFloat("reader_scale", value).apply()

    /** The sound and voice switches of the settings; on until turned off. */
    fun clickSound(): Boolean = prefs.getBoolean("click_sound", true)

    fun setClickSound(enabled: Boolean) = prefs.edit().putBoolean("click_sound", enabled).apply()

    fun rewardSound(): Boolean = prefs.getBoolean("reward_sound", true)

    fun setRewardSound(enabled: Boolean) = prefs.edit().putBoolean("reward_sound", enabled).apply()

    fun voiceAnnouncement(): Boolean = prefs.getBoolean("voice_announcement", true)

    fun setVoiceAnnouncement(enabled: Boolean) = prefs.edit().putBoolean("voice_announcement", enabled).apply()

    /** Empties the app's cache folder (images, downloads); the session and settings stay. */
    fun clearCache() {
        cacheDir.listFiles()?.forEach { it.deleteRecursively() }
    }

    // --- Reading search history ---

    /** The keywords searched, the latest first, each once. */
    fun recentSearches(): List<String> {
        val json = prefs.getString("recent_searches", null)?.let { runCatching { JSONArray(it) }.getOrNull() } ?: return emptyList()
        return (0 until json.length()).map { json.optString(it) }
    }

    fun addRecentSearch(keyword: String) {
        if (keyword.isBlank()) return
        prefs.edit().putString("recent_searches", JSONArray(listOf(keyword) + (recentSearches() - keyword)).toString()).apply()
    }

    fun clearRecentSearches() {
        prefs.edit().remove("recent_searches").apply()
    }

    // --- Reward box: reward event ids awaiting their status, and credited transactions ---

    /** The reward event ids kept under [key] until their status settles. */
    fun rewardIds(key: String): Set<String> = prefs.getStringSet("reward_ids:$key", null).orEmpty().toSet()

    fun saveRewardIds(key: String, ids: Set<String>) {
        prefs.edit().putStringSet("reward_ids:$key", ids).apply()
    }

    /** Records a credited transaction under [key]; true only the first time it is recorded. */
    fun hasReward(key: String, transactionId: String): Boolean {
        val recorded = prefs.getStringSet("reward_tx:$key", null).orEmpty()
        if (transactionId in recorded) return false
        prefs.edit().putStringSet("reward_tx:$key", recorded + transactionId).apply()
        return true
    }

    // --- Family: extract and dissolve requests whose outcome is not yet known ---

    /** The account the family's pending requests are kept under. */
    fun getFamilyId(): String? = userId

    /** Keeps [request] of [kind] for the family and account, or drops it when null; false when it could not be written. */
    fun savePendingRequest(kind: String, familyCode: String, accountId: String, request: JSONObject?): Boolean {
        val key = "family_pending:$kind:$accountId:$familyCode"
        return (if (request == null) prefs.edit().remove(key) else prefs.edit().putString(key, request.toString())).commit()
    }

    fun loadPendingRequest(kind: String, familyCode: String, accountId: String?): JSONObject? =
        prefs.getString("family_pending:$kind:$accountId:$familyCode", null)?.let { runCatching { JSONObject(it) }.getOrNull() }
}

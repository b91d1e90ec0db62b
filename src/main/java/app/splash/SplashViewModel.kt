/*
 * Drives the splash screen startup. startLoading fetches legal documents, client config and
 * version info in parallel, then decides whether a forced or optional update, pending agreements
 * or a blocking error halts the launch. When nothing blocks, resolveState makes sure a session
 * exists (guest login when no launch key is cached), syncs the profile and loads the ad config and
 * a splash slot. Every result reaches the UI through the single Compose-observable state, which
 * each step replaces with a copy.
 */
package app.splash

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import android.view.ViewGroup
import app.startup.AppServices
import app.startup.LoadResult
import app.model.AdConfig
import app.model.AdSlot
import app.model.AdType
import app.model.AppMe
import app.model.AppVersion
import app.model.ClientConfig
import app.model.ClientFeatures
import app.model.PlatformInfo
import app.model.WechatClientConfig
import app.model.AdDecider
import app.net.ApiException
import app.net.ErrorClassifier
import app.net.ErrorMessages
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SplashViewModel(private val container: AppServices) : ViewModel() {
    /**
     * Set only when fetchLaunchInfo syncs the profile, and read by resolveState for entry access;
     * while it is null, ads are still loaded.
     */
    private var config: AppMe? = null
    // 存在待同意协议时暂存可选更新，协议提交后再展示
    private var pendingNavigation: Pair<AppVersion, Boolean>? = null
    /**
     * Read once at construction; when true, no splash slot is ever chosen, even if ad slots exist.
     */
    private val skipLoad = container.storage.isInstallationIntroPending()
    var state: StartupState by mutableStateOf(
        StartupState(installationIntroPending = container.storage.isInstallationIntroPending())
    )
        private set

    init {
        startLoading()
    }

    fun submitAgreements() {
        if (state.loading || state.pendingAgreements.isEmpty()) return
        // Each pending agreement needs a loaded document with the same type, hash and version and
        // non-blank content; otherwise the call does nothing and saves nothing.
        val allVisited = state.pendingAgreements.all { a ->
            state.documents.any { it.code == a.code && it.consentKey == a.consentKey && it.version == a.version && it.body.isNotBlank() }
        }
        if (!allVisited) return
        // Consents are stored as a code-to-consent-key map; if a code appears twice, associate keeps
        // the last key.
        container.storage.saveAgreementConsents(state.pendingAgreements.associate { it.code to it.consentKey })
        state = state.copy(pendingAgreements = emptyList())
        // An optional update that startLoading deferred is shown here once, then cleared.
        pendingNavigation?.let { nav ->
            pendingNavigation = null
            container.versionGate.updateVersion(nav.first, nav.second)
        }
        // 协议同意后恢复后续启动流程（资料同步、广告加载）
        if (state.forceUpdate != null || state.startupError != null) return
        viewModelScope.launch { resolveState() }
    }

    fun startLoading() {
        // Clears the banned, identity and error flags so a retry starts from a clean state.
        state = state.copy(loading = true, banned = false, identityReady = false, startupError = null)
        viewModelScope.launch {
            // The three requests run concurrently; the awaits below only fix the order in which
            // their results are read.
            val legalDeferred = async { container.updateChecker.fetchLegalItems() }
            val configDeferred = async { container.updateChecker.fetchConfig() }
            val versionDeferred = async { container.updateChecker.checkVersion() }
            val lr = legalDeferred.await()
            val cr = configDeferred.await()
            val vr = versionDeferred.await()
            // The fallback is loaded only when the live config fails; if it is also null, a
            // default config with no agreements and NONE features is used.
            val fallbackConfig = if (cr is LoadResult.Failure) container.updateChecker.loadDecision() else null
            val allAgreements = (lr as? LoadResult.Success)?.value ?: emptyList()
            val config = (cr as? LoadResult.Success)?.value ?: fallbackConfig ?: ClientConfig(null, emptyList(), ClientFeatures.NONE, WechatClientConfig.default, PlatformInfo.DEFAULT)
            container.shareManager.updateStatus(config.wechat)
            val version = (vr as? LoadResult.Success)?.value
            // For example, forceUpdate true gives a forced update and no optional one; forceUpdate
            // false with hasUpdate true gives only an optional update.
            val forceUpdate = if (version?.forceUpdate == true) version.latest else null
            val optionalUpdate = version?.takeIf { it.hasUpdate && !it.forceUpdate }?.latest
            val savedConsents = container.storage.consentMap()
            val pendingAgreements = config.filterUnagreed(savedConsents)
            clearOnStart = config.umengEnabled
            // The optional update waits while agreements are pending; otherwise it is shown at
            // once below.
            pendingNavigation = if (pendingAgreements.isNotEmpty() && optionalUpdate != null) optionalUpdate to false else null
            if (forceUpdate != null) container.versionGate.updateVersion(forceUpdate, true)
            else if (pendingAgreements.isEmpty() && optionalUpdate != null) {
                container.versionGate.updateVersion(optionalUpdate, false)
            }
            val versionError = (vr as? LoadResult.Failure)?.error
            state = state.copy(
                loading = false,
                forceUpdate = forceUpdate,
                pendingAgreements = pendingAgreements,
                documents = allAgreements,
                features = config.features,
                platform = config.platform,
                adConfig = AdConfig.empty(),
                splashSlot = null,
                message = versionError?.let(ErrorMessages::format),
            )
            // 协议文档、版本检查或无兜底的配置加载失败时阻断启动并提供重试
            val error = (lr as? LoadResult.Failure)?.error
                ?: versionError
                ?: (cr as? LoadResult.Failure)?.error?.takeIf { fallbackConfig == null }
            if (error != null) {
                state = state.copy(startupError = ErrorMessages.format(error))
            } else {
                // 生效协议须包含隐私政策，且每份都有对应的有效文档
                val agreements = config.agreements
                // Example: agreements privacy_policy v2 and terms v1 both need a document of the
                // same type and version with non-blank content; without a privacy_policy entry,
                // startup is blocked.
                val documentsReady = agreements.any { it.code == "privacy_policy" } && agreements.all { agreement ->
                    agreement.version.isNotBlank() && allAgreements.any {
                        it.code == agreement.code && it.version == agreement.version && it.body.isNotBlank()
                    }
                }
                if (!documentsReady) {
                    state = state.copy(startupError = "\u751f\u6548\u534f\u8bae\u6682\u4e0d\u53ef\u7528\uff0c\u8bf7\u91cd\u8bd5")
                } else if (pendingAgreements.isEmpty() && forceUpdate == null) {
                    // Reached only with no pending agreements and no forced update; otherwise
                    // submitAgreements resumes from here.
                    resolveState()
                }
            }
        }
    }

    /**
     * Clears only the one-off message and leaves the other flags as they are.
     */
    fun resetLoading() { state = state.copy(message = null) }

    private var clearOnStart = false

    private suspend fun resolveState() {
        // When the flag taken from the last config load is set, account state is reset before any
        // session work.
        if (clearOnStart) {
            container.accountState.reset()
        }
        state = state.copy(loading = true, startupError = null)
        // Any failure ends resolution with loading false and the error shown; banned is set for
        // unauthorized errors or code 20010, and those also show the tokenRevoker message.
        fetchLaunchInfo()?.let { err ->
            if (ErrorClassifier.isUnauthorized(err) || err.code == 20010) {
                container.tokenRevoker.fail(ErrorMessages.format(err))
            }
            state = state.copy(
                loading = false,
                banned = ErrorClassifier.isUnauthorized(err) || err.code == 20010,
                startupError = ErrorMessages.format(err),
            )
            return
        }
        val entryAccess = config?.entryAccess
        // 广告配置失败不阻塞启动进入
        val ad = if (entryAccess?.loginRequired == true || entryAccess?.referrerRequired == true) {
            AdConfig.empty()
        } else {
            when (val r = container.rewardProcessor.fetchConfig()) {
                is LoadResult.Success -> r.value
                is LoadResult.Failure -> AdConfig.empty()
            }
        }
        val splash = if (skipLoad) null else loadSplashAd(ad)
        state = state.copy(loading = false, adConfig = ad, splashSlot = splash, identityReady = true)
    }

    private suspend fun fetchLaunchInfo(): ApiException? {
        val cached = container.storage.token
        // Guest login runs only when no launch key is cached; if it fails, its error is returned
        // and the profile sync is skipped.
        if (cached.isNullOrBlank()) {
            when (val r = container.sessionService.guestLogin()) {
                is LoadResult.Failure -> return r.error
                is LoadResult.Success -> {}
            }
        }
        return when (val r = container.sessionService.syncProfile()) {
            is LoadResult.Success -> { config = r.value; null }
            is LoadResult.Failure -> r.error
        }
    }

    private suspend fun loadSplashAd(ad: AdConfig): AdSlot? {
        // With no slots, no profile request is made.
        if (ad.slots.isEmpty()) return null
        val me =
            when (val r = container.sessionService.syncProfile()) {
                is LoadResult.Success -> r.value
                is LoadResult.Failure -> null
            }
        // The exemption comes from the synced profile and the strategy's minimum interval; a
        // failed sync means no exemption.
        val exempt = me?.isCreatedWithinDays(ad.strategy.newUserDays) ?: false
        return AdDecider.findFirstShowable(ad.getSlotsOfType(AdType.SPLASH), container.storage, ad.strategy, exempt)
    }

    fun clearDialog() { state = state.copy(splashSlot = null) }

    fun onPrivacyConsent(agreed: Boolean) {
        // Acts only while the intro is pending; declining just clears that flag, and no analytics
        // are recorded.
        if (!state.installationIntroPending) return
        if (!agreed) {
            state = state.copy(installationIntroPending = false)
            return
        }
        container.analytics.trackPrivacyConsent()
        viewModelScope.launch {
            // The storage check runs on IO; the message is replaced only when the intro is not
            // marked, otherwise the current message stays.
            val marked = withContext(Dispatchers.IO) { container.storage.isSplashShownToday() }
            state = state.copy(
                installationIntroPending = false,
                message = if (marked) state.message else "\u5e94\u7528\u4ecb\u7ecd\u72b6\u6001\u672a\u4fdd\u5b58\uff0c\u53ef\u5728\u5173\u4e8e\u6211\u4eec\u4e2d\u91cd\u65b0\u89c2\u770b",
            )
        }
    }

    /** 以 app_launch 场景在给定容器中展示开屏广告 */
    suspend fun showLaunchAd(group: ViewGroup) {
        // Does nothing without a slot; the scene is set on a copy, so the stored slot stays
        // unchanged.
        val slot = state.splashSlot ?: return
        container.payHandler.showAd(slot.copy(scene = "app_launch"), group)
    }
}

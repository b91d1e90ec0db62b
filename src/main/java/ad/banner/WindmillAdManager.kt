/*
 * Decides whether an ad slot may be shown, and if so starts the Windmill SDK once and binds the
 * signed-in user id to it. checkAdReadiness runs on the IO dispatcher and passes through a chain
 * of gates: privacy consent, slot presentation, user identity, then a display decision or page
 * config. It then checks platform and media id matching, and finishes with a mutex-guarded SDK
 * init and a final round of re-checks. A null result means the slot is ready, and any other
 * AdOutcome gives the reason it is not. The initialized flag and the userId field are shared
 * state, written only under the mutex.
 */
package ad.banner

import android.content.Context
import app.ads.AdsRepository
import app.ads.AuthRepository
import app.config.AdAppInfo
import app.model.AdSlot
import app.model.AdType
import app.model.AdDecider
import app.realtime.AdSession
import app.startup.LoadResult
import ads.core.AdOutcome
import ads.core.SafeRunner.runSafely
import com.windmill.sdk.WMAdConfig
import com.windmill.sdk.WindMillAd
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

// Windmill 初始化管理器：只负责把已登录的展示身份安全注入 SDK，不持有业务广告状态。
internal class WindmillAdManager(
    private val context: Context,
    private val ads: AdsRepository,
    private val auth: AuthRepository,
    private val session: AdSession,
) {
    /**
     * Serializes SDK initialization and the final re-checks, so concurrent readiness calls cannot
     * both run initWindmill or interleave their setUserId calls.
     */
    private val mutex = Mutex()
    /**
     * Lends initWindmill a settle callback; the SDK listener settles it with true or false, and
     * that value becomes the init result.
     */
    private val initLock = OneShot<Boolean>()

    /**
     * Set only after initWindmill returns no error, so a failed or timed-out init is attempted
     * again on the next call.
     */
    private var initialized = false

    /**
     * Last user id pushed into the SDK; it stays null until a readiness check has passed every
     * gate.
     */
    private var userId: String? = null

    fun getUserId(): String? = userId

    /**
     * Returns null when the slot may be shown, otherwise a Blocked, Deferred or Failed outcome;
     * the Failed outcome handed to runSafely is its fallback.
     */
    suspend fun checkAdReadiness(slot: AdSlot): AdOutcome? =
        withContext(Dispatchers.IO) {
            runSafely("广告就绪检查", AdOutcome.Failed("广告初始化失败，请稍后再试")) {
                if (!isPrivacyPolicyAgreed(session)) {
                    return@runSafely AdOutcome.Blocked("请先阅读并同意当前隐私协议", "consent_required")
                }
                if (!slot.presentationAllowed()) return@runSafely slot.pageStatus()

                // The identity version is captured right after the user id is resolved, so later
                // checks can detect an account switch during the network calls.
                val userId = resolveUserId()
                    ?: return@runSafely AdOutcome.Blocked("账号信息未就绪，请稍后重试", "identity_missing")
                val identityVersion = session.updatedAt()
                // 插屏与签到补签页位不走目录的展示策略检查。
                val slotsBypassCatalogPolicy = slot.adType == AdType.INTERSTITIAL ||
                        slot.scene == "signin_makeup"

                // 插屏与签到补签广告凭 decisionId 请求业务展示许可；其余页位走配置接口。
                val config = if (slotsBypassCatalogPolicy) {
                    // Interstitial and sign-in make-up slots need a decisionId, and a blank one is
                    // rejected before any request is made.
                    if (slot.decisionId.isBlank()) {
                        return@runSafely AdOutcome.Blocked("缺少业务展示许可，请重试")
                    }
                    when (
                        val result = ads.requestDisplayDecision(
                            slot.scene,
                            slot.businessId,
                            slot.decisionId,
                        )
                    ) {
                        is LoadResult.Success -> if (result.value.allowed) {
                            result.value.config
                        } else {
                            return@runSafely AdOutcome.Blocked(result.value.reason)
                        }

                        is LoadResult.Failure -> return@runSafely AdOutcome.Blocked(result.error.message)
                    }
                } else {
                    (ads.fetchConfig(slot.pageCode) as? LoadResult.Success)?.value
                        ?: return@runSafely AdOutcome.Failed("广告配置暂不可用，请稍后重试", "configuration_unavailable")
                }
                // If the identity version moved or the cached user no longer matches the resolved
                // one, the fetched config may belong to another account, so the check stops.
                if (identityVersion != session.updatedAt() || userId != session.currentUserId()) {
                    return@runSafely AdOutcome.Blocked("账号信息未就绪，请稍后重试", "identity_changed")
                }
                // Only banner and native slots are checked against the page allow-list; adType
                // cannot be null here because it matched one of those two.
                if (slot.adType in setOf(AdType.BANNER, AdType.NATIVE) &&
                    !config.isPageAllowed(slot.adType!!, slot.pageCode)
                ) {
                    return@runSafely AdOutcome.Blocked("当前页面未开放该广告", "page_disabled")
                }
                // The catalog slot replaces the caller's slot but keeps the caller's scene; for
                // example, a catalog entry used from signin_makeup still carries that scene.
                val resolvedSlot = config.findSlot(slot)?.copy(scene = slot.scene)
                    ?: return@runSafely AdOutcome.Blocked("该广告暂不可用，请稍后再试", "slot_withdrawn")
                // A missing platform leaves provider null, which fails the comparison below and
                // blocks the slot as unsupported.
                val platform = config.platforms.firstOrNull { it.code == resolvedSlot.platformCode }
                if (platform?.provider != WINDMILL_PROVIDER || platform.system != ANDROID_SYSTEM) {
                    return@runSafely AdOutcome.Blocked("该广告暂不可用，请稍后再试", "platform_unsupported")
                }
                // Strategy check from the catalog, skipped for the bypass slots whose permission
                // already came from requestDisplayDecision.
                if (!slotsBypassCatalogPolicy) {
                    AdDecider.findBlockReason(
                        resolvedSlot,
                        session,
                        config.strategy,
                        false,
                    )?.let { return@runSafely AdOutcome.Blocked(it) }
                }

                // The build's media id must be set and must equal the appId of the matching
                // android/tobid platform, because it is the id the SDK is started with.
                val mediaId = AdAppInfo.mediaId()
                if (mediaId.isBlank()) {
                    return@runSafely AdOutcome.Failed("广告平台未配置完整，请联系客服", "media_identity_missing")
                }
                val buildPlatform = config.platforms.firstOrNull {
                    it.code == resolvedSlot.platformCode && it.system == ANDROID_SYSTEM &&
                        it.provider == WINDMILL_PROVIDER
                }
                if (buildPlatform?.appId != mediaId) {
                    return@runSafely AdOutcome.Failed("广告平台未配置完整，请联系客服", "media_identity_mismatch")
                }

                mutex.withLock {
                    if (!initialized) {
                        initWindmill(mediaId)?.let {
                            return@runSafely AdOutcome.Failed(it, "sdk_initialization_failed")
                        }
                        initialized = true
                    }
                    // Identity and consent are checked again inside the lock, because the SDK init
                    // above may have waited up to the full timeout.
                    if (identityVersion != session.updatedAt() || userId != session.currentUserId()) {
                        return@runSafely AdOutcome.Blocked("账号信息未就绪，请稍后重试", "identity_changed")
                    }
                    if (!isPrivacyPolicyAgreed(session)) {
                        return@runSafely AdOutcome.Blocked("请先阅读并同意当前隐私协议", "consent_required")
                    }
                    // 网络和 SDK 初始化后重新评估，补齐其间发生的展示、配置或身份变化。
                    if (!slotsBypassCatalogPolicy) {
                        AdDecider.findBlockReason(
                            resolvedSlot,
                            session,
                            config.strategy,
                            false,
                        )?.let { return@runSafely AdOutcome.Blocked(it) }
                    }
                    if (!slot.presentationAllowed()) return@runSafely slot.pageStatus()
                    // The SDK user id and the cached field are written together under the lock,
                    // and only after every gate has passed.
                    WindMillAd.sharedAds().setUserId(userId)
                    this@WindmillAdManager.userId = userId
                }
                null
            }
        }

    /**
     * Prefers a non-blank cached user id; otherwise it syncs the profile and uses that id, giving
     * null on failure or when the id is blank.
     */
    private suspend fun resolveUserId(): String? = session.currentUserId()?.takeIf { it.isNotBlank() }
        ?: when (val result = auth.syncProfile()) {
            is LoadResult.Success -> result.value.id.takeIf { it.isNotBlank() }
            is LoadResult.Failure -> null
        }

    /**
     * Returns null on success or a user-facing error message; if the SDK already reports it is
     * initialized, only the personalization and adult flags are applied.
     */
    private suspend fun initWindmill(appId: String): String? {
        val ads = WindMillAd.sharedAds()
        ads.setDebugEnable(false)
        if (ads.isInit) {
            ads.setPersonalizedAdvertisingOn(true)
            ads.setAdult(true)
            return null
        }

        ads.setNetworkInitListener(AppIcons.networkInitListener)
        // withTimeoutOrNull yields null after 12,000 ms, which maps to the timeout message, while
        // a settled false maps to the failure message.
        val success = withTimeoutOrNull(WINDMILL_INIT_TIMEOUT_MS) {
            initLock.run { settle ->
                class InitListener : WindMillAd.WindMillAdInitListener {
                    override fun onInitFailed(code: Int, message: String?) = settle(false)
                    override fun onInitSuccess() = settle(true)
                }

                val config = WMAdConfig.Builder().appId(appId).build()
                ads.startWithAppId(context, appId, config, InitListener())
            }
        } ?: return "广告初始化超时，请稍后再试"
        if (success != true) return "广告初始化失败，请稍后再试"

        ads.setPersonalizedAdvertisingOn(true)
        ads.setAdult(true)
        return null
    }

    /**
     * Native slots whose page is not ready yet are deferred, while every other type treats the
     * same state as the page having been left.
     */
    private fun AdSlot.pageStatus(): AdOutcome = if (adType == AdType.NATIVE) {
        AdOutcome.Deferred("页面尚未就绪")
    } else {
        AdOutcome.Blocked("页面已离开")
    }

    companion object {
        /**
         * Upper bound, in milliseconds, on waiting for the SDK init listener to settle.
         */
        private const val WINDMILL_INIT_TIMEOUT_MS = 12_000L
        // 目前 catalog 只支持 tobid/android；展示、许可和 SDK 初始化都必须同链路拒绝未知平台。
        private const val WINDMILL_PROVIDER = "tobid"
        private const val ANDROID_SYSTEM = "android"
    }
}

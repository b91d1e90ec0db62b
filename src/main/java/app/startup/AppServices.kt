/*
 * The app's container: builds every service once, in dependency order, from the Application.
 * AdApp creates it last in onCreate; screens reach it through LocalAppTheme or the Application.
 */
package app.startup

import android.app.Application
import ad.banner.ExecutionReporter
import ad.banner.WindmillAdLoader
import ads.core.AdSessionGate
import ads.core.RewardCompletionQueue
import ads.core.RewardController
import app.ads.AdsRepository
import app.ads.AuthRepository
import app.ads.FeedbackClient
import app.ads.GiftApi
import app.ads.FamilyApi
import app.ads.InviteApi
import app.ads.LeaderboardApi
import app.ads.NotificationApi
import app.ads.ShareLinkApi
import app.ads.SignInService
import app.ads.ChannelService
import app.ads.WelfareApi
import app.ads.WechatAuthClient
import app.api.ReadingRepository
import app.api.ShopRepository
import app.api.GiftService
import app.api.TaskClient
import app.api.WalletRepository
import app.ads.ConfigRepository
import app.login.PhoneAuthManager
import app.net.ApiClient
import app.realtime.AdSession
import app.realtime.InviteLinkStore
import app.realtime.RealtimeSocket
import app.realtime.SessionState
import app.realtime.StyleCache
import app.reward.IncomeNotices
import app.reward.RewardTracker
import app.risk.RiskSignalDetector
import app.update.UpdateManager
import app.voice.SoundPlayer
import app.wechat.WxAuthFlow
import app.wechat.WxSdkWrapper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow

class AppServices(val app: Application) {
    /** The session store. */
    val storage = AdSession(app)

    /** The settings the user chose, kept in the session store. */
    val userSettings get() = storage

    val apiClient = ApiClient(storage)

    /** The signed-in user's entitlements. */
    val tokenSource = SessionState(storage)

    /** The brand style the server sent, or the bundled one. */
    val remoteConfig = StyleCache(storage)

    internal val sessionService = AuthRepository(apiClient, storage, tokenSource, RiskSignalDetector(app))

    internal val shareManager = WxAuthFlow(storage, WxSdkWrapper(app))

    /** WeChat login, and the signed-in account's WeChat binding. */
    internal val syncService = WechatAuthClient(apiClient, storage, RiskSignalDetector(app))

    /** The carrier's one-click login, its page in the brand style's light colours. */
    val configSync = PhoneAuthManager(apiClient, storage) { remoteConfig.currentConfig().getColorsFor(false) }

    internal val updateChecker = ConfigRepository(apiClient, storage, remoteConfig) { config ->
        shareManager.updateStatus(config.wechat)
    }

    internal val versionGate = UpdateManager(app, updateChecker::checkVersion)

    val inviteLinkResolver = InviteLinkStore(app)

    /** The realtime connection: server events, and the session revoke with its message. */
    val tokenRevoker = RealtimeSocket(apiClient, storage)

    /** Usage events and the startup voice. */
    val analytics = Analytics(app, storage)

    val startupVoiceFiles = StartupVoiceFiles(app)

    val accountState = AccountState()

    val pushTokenRegistrar = PushTokenRegistrar(app)

    val network = NetworkMonitor(app)

    val routeTracker = RouteTracker()

    /** Invite codes: binding a referrer, the invite summary and invitees. */
    val updateService = InviteApi(apiClient)

    /** Share links of the share sheet (invite, products). */
    val shareLinks = ShareLinkApi(apiClient)
    fun getNotificationService() = shareLinks

    // --- Ads: the current ad stack (ad/banner, ads/core, app/ads/AdsRepository, app/reward) ---

    /** Queues the ad execution events and posts them, with impressions and reward acks. */
    internal val pushRegistrar = ExecutionReporter(app, apiClient, storage)

    /** Which ad session may hold the screen. */
    val eventLog = AdSessionGate()

    /** The ads endpoints; ad config reaches the event queue, reward completions go through their queue. */
    val rewardProcessor = AdsRepository(apiClient, pushRegistrar::applyRemoteConfig, RewardCompletionQueue(app, apiClient, storage))

    /** Plays the sound of credited rewards and publishes coin credits. */
    val receiptLedger = RewardTracker(SoundPlayer(), null)

    /** Loads and shows each kind of ad through the ad SDK. */
    internal val paymentClient = WindmillAdLoader(app, rewardProcessor, sessionService, storage, pushRegistrar, eventLog)

    /** Plays ads through the ad SDK and settles reward claims through the reward status. */
    internal val payHandler = RewardController(
        paymentClient,
        rewardProcessor::fetchRewardStatus,
        receiptLedger,
    )

    /** Polls the income notices shown while the app is in front. */
    val voiceUpdater = IncomeNotices(apiClient, storage)

    // --- Reward box UI: members the reward box, its dialog and the celebration read ---

    /** Asks every reward box controller to reload; a finished unlock emits one. */
    val refreshEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /** Whether a page transition is running; the graph sets it, a reward ad waits for it to end. */
    val navigation = NavigationState()

    // --- End of ads ---

    // --- Home: wallet, sign-in, notices, banners and welfare ---

    /** The wallet summary, published to its observers, and the ledger. */
    val checkInService = WalletRepository(apiClient, storage)
    val ledgerRepository get() = checkInService

    /** The daily sign-in. */
    val orderService = SignInService(apiClient)

    /** Personal notifications and the message center, with the unread count. */
    val messageService = NotificationApi(apiClient)

    /** Welfare: the summary, reservations and claims. */
    val purchaseService = WelfareApi(apiClient)

    /** The gift check-in activities and the user's vouchers. */
    val gameService = GiftApi(apiClient)

    /** Banners, readings and the reading subscriptions of the signed-in account. */
    val bannerRepository = ReadingRepository(apiClient, storage, CoroutineScope(SupervisorJob() + Dispatchers.Default))

    /** The reading client under the name the reading view models read. */
    val userDataLoader get() = bannerRepository

    /** The session store under the name the search reads its history from. */
    val sessionStore get() = storage

    // --- Tasks ---

    /** Tasks: the hall, details, enrolments, batches, executions and their evidence. */
    val taskClient = TaskClient(apiClient)

    // --- Shop ---

    /** The shop: categories, products, addresses and orders. */
    val exchangeRepository = ShopRepository(apiClient)

    // --- Feedback ---

    /** Feedback tickets: categories, my tickets, one ticket's conversation, replies and screenshots. */
    val exchangeService = FeedbackClient(apiClient)

    // --- Leaderboard ---

    /** The ranking of members by board and period. */
    val leaderboardService = LeaderboardApi(apiClient)
    val syncStore get() = leaderboardService
    // --- Family ---

    /** The family plan: the family, its members and funds, create, join, leave, dissolve, extract. */
    val rewardStatusService = FamilyApi(apiClient)
    /** Vouchers of the shop (the product page's), on /app/shop/vouchers. */
    val giftService = GiftService(apiClient)
    val walletRepository get() = checkInService

    /** The product page's saved exchange requests live with the session's preferences. */
    fun accountStore() = storage

    // --- Channel ---

    /** The channel: my profile, the leader tree, members, commissions and leaders' rates. */
    val channelService = ChannelService(apiClient)

    init {
        // A refused token is renewed once through the session, then the request is repeated.
        apiClient.authRetryHandler = { token -> sessionService.revalidateSession(token) }
        apiClient.forcedLogoutCallback = { message -> tokenRevoker.fail(message ?: "登录已失效，请重新登录") }
    }
}

/** The container's other name across the code. */
typealias AppContainer = AppServices

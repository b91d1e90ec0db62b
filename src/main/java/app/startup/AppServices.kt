/*
 * The app's container: builds every service once, in dependency order, from the Application.
 * AdApp creates it last in onCreate; screens reach it through LocalAppTheme or the Application.
 */
package app.startup

import android.app.Application
import app.ads.AuthRepository
import app.ads.ConfigRepository
import app.net.ApiClient
import app.realtime.AdSession
import app.realtime.InviteLinkStore
import app.realtime.SessionState
import app.realtime.StyleCache
import app.risk.RiskSignalDetector
import app.update.UpdateManager
import app.wechat.WxAuthFlow
import app.wechat.WxSdkWrapper

class AppServices(val app: Application) {
    /** The session store. */
    val storage = AdSession(app)

    val apiClient = ApiClient(storage)

    /** The signed-in user's entitlements. */
    val tokenSource = SessionState(storage)

    /** The brand style the server sent, or the bundled one. */
    val remoteConfig = StyleCache(storage)

    internal val sessionService = AuthRepository(apiClient, storage, tokenSource, RiskSignalDetector(app))

    internal val shareManager = WxAuthFlow(storage, WxSdkWrapper(app))

    internal val updateChecker = ConfigRepository(apiClient, storage, remoteConfig) { config ->
        shareManager.updateStatus(config.wechat)
    }

    internal val versionGate = UpdateManager(app, updateChecker::checkVersion)

    val inviteLinkResolver = InviteLinkStore(app)

    val tokenRevoker = TokenRevoker(storage)

    val analytics = Analytics()

    val accountState = AccountState()

    val pushTokenRegistrar = PushTokenRegistrar(app)

    init {
        // A refused token is renewed once through the session, then the request is repeated.
        apiClient.authRetryHandler = { token -> sessionService.revalidateSession(token) }
    }
}

/** The container's other name across the code. */
typealias AppContainer = AppServices

package app.mine

import app.model.AccountHealth
import app.model.AppMe
import app.model.AppVersion
import app.model.FamilyMe
import app.model.FeatureFlags
import app.model.InviteMe
import app.model.NewUserReward
import app.model.Page
import app.model.ShopOrder
import app.model.SignInStatus
import app.model.SupportDirectory
import app.model.WalletSummary

/**
 * 「我」页（MineHome）的单一 UI 状态。
 */
data class MineState(
    val health: AccountHealth? = null,
    val healthError: String? = null,
    val healthRequestedAt: Long = 0L,

    val loading: Boolean = true,
    val refreshing: Boolean = false,

    val me: AppMe? = null,
    val wallet: WalletSummary = WalletSummary.EMPTY,
    val walletLoaded: Boolean = !loading,
    val walletError: String? = null,
    val invite: InviteMe? = null,
    val flags: FeatureFlags = FeatureFlags.empty(),
    val newUserReward: NewUserReward? = null,
    val family: FamilyMe? = null,

    /** 签到状态；可为 null。 */
    val signIn: SignInStatus? = null,
    val enrollmentCount: Int = 0,
    /** 待领取奖励条数。 */
    val awaitingReward: Int = 0,
    val latest: AppVersion? = null,
    val hasUpdate: Boolean = false,
    /** 缓存的手机号。 */
    val cachedPhone: String? = null,
    val message: String? = null,
    val error: String? = null,

    val supportDirectory: SupportDirectory = SupportDirectory(),
    /** 兑换订单。 */
    val orders: Page<ShopOrder>? = null,
    val displayName: String? = null,
) {
    /** me 为空或 me 为访客时为 true。 */
    val isMeReady: Boolean get() = me?.isGuest ?: true

    /** The screen's names: the account is the profile, and the flags are the feature flags. */
    val account: AppMe? get() = me
    val featureFlags: FeatureFlags get() = flags
    val isRestricted: Boolean get() = me?.risk?.restrictions?.isNotEmpty() == true
}

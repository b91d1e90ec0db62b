/*
 * Immutable snapshot the mine screen renders: loading and refresh flags, user, wallet, invite,
 * family, sign-in, reward counts, update info and message and error texts.
 */
package app.ui.mine

import app.model.AppMe
import app.model.AppVersion
import app.model.FamilyMe
import app.model.InviteInfo
import app.model.NavFilter
import app.model.NewUserReward
import app.model.SignInInfo
import app.model.WalletSummary

/**
 * walletLoaded defaults to the opposite of loading. For example, MineState() gives false, while
 * MineState(loading = false) gives true unless walletLoaded is passed explicitly.
 */
data class MineState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val me: AppMe? = null,
    val wallet: WalletSummary = WalletSummary.EMPTY,
    val walletLoaded: Boolean = !loading,
    val walletError: String? = null,
    val invite: InviteInfo? = null,
    val flags: NavFilter = NavFilter.default(),
    val newUserReward: NewUserReward? = null,
    val family: FamilyMe? = null,
    val signIn: SignInInfo? = null,
    val enrollmentCount: Int = 0,
    val awaitingReward: Int = 0,
    val latest: AppVersion? = null,
    val hasUpdate: Boolean = false,
    val cachedPhone: String? = null,
    val message: String? = null,
    val error: String? = null,
) {
    // True when no user is loaded yet or the loaded user reports ready
    val isMeReady: Boolean get() = me == null || me.isReady()
}

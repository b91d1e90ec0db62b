/*
 * What RewardController plays ads through: one suspending load-and-show call per ad kind, each
 * ending in an AdOutcome. Banner, splash and native ads show in the host view they are given;
 * reward and interstitial ads take the screen and call onClosed when they close.
 * ad.banner.WindmillAdLoader implements it on the ad SDK.
 */
package ads.core

import android.view.ViewGroup
import app.model.AdSlot

interface AdProvider {
    suspend fun loadBanner(slot: AdSlot, host: ViewGroup): AdOutcome

    suspend fun loadSplash(slot: AdSlot, host: ViewGroup): AdOutcome

    suspend fun loadNative(slot: AdSlot, host: ViewGroup): AdOutcome

    suspend fun loadReward(slot: AdSlot, onClosed: () -> Unit): AdOutcome

    suspend fun loadInterstitial(slot: AdSlot, onClosed: () -> Unit): AdOutcome
}

package com.ad.app.ads

import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import app.ads.RewardSession
import app.model.AdSlot
import app.model.AdType
import app.startup.AppServices
import app.startup.LoadResult
import com.ad.app.AdApp
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** The consents to the documents that the stub server serves, as the agreement sheet saves them. */
private val agreedConsents = mapOf("privacy_policy" to "privacy_policy-1", "user_agreement" to "user_agreement-1")

/**
 * The app's own container, signed in as a guest on the test's stub server, with the ad config
 * fetched so the ad queues are configured.
 */
internal suspend fun signedInServices(): AppServices {
    val services = ApplicationProvider.getApplicationContext<AdApp>().container
    assertTrue(services.sessionService.guestLogin() is LoadResult.Success)
    assertTrue(services.rewardProcessor.fetchConfig() is LoadResult.Success)
    return services
}

/** As [signedInServices], for a user who consented to the agreements of the fetched client config. */
internal suspend fun consentedServices(): AppServices = signedInServices().also {
    assertTrue(it.updateChecker.fetchConfig() is LoadResult.Success)
    it.storage.saveAgreementConsents(agreedConsents)
}

/**
 * A user who agreed to the stub server's documents before the app starts, so the splash goes on
 * without its agreement sheet; [introSeen] also marks the installation intro as seen, which lets
 * the splash show its launch ad.
 */
internal class AgreedUser(private val introSeen: Boolean = false) : ExternalResource() {
    override fun before() {
        val storage = ApplicationProvider.getApplicationContext<AdApp>().container.storage
        storage.saveAgreementConsents(agreedConsents)
        if (introSeen) storage.isSplashShownToday()
    }
}

/** Declares the compose rule's host activity, which the app's manifest does not declare. */
internal class HostActivity : ExternalResource() {
    override fun before() {
        val app = ApplicationProvider.getApplicationContext<AdApp>()
        shadowOf(app.packageManager).addOrUpdateActivity(ActivityInfo().apply {
            name = ComponentActivity::class.java.name
            packageName = app.packageName
        })
    }
}

/** The config's reward slot as the reward box plays it. */
internal fun AppServices.rewardBoxSlot(): AdSlot =
    rewardProcessor.config.value.getSlotsOfType(AdType.REWARD).first().copy(scene = "reward_box")

internal suspend fun AppServices.newRewardSession(): RewardSession =
    (rewardProcessor.createRewardSession(rewardBoxSlot()) as LoadResult.Success).value

/** Posts the completion exactly as RewardCompletionQueue does. */
internal suspend fun AppServices.complete(session: RewardSession, completed: Boolean?): JSONObject? =
    apiClient.postJson(
        "/app/ads/reward-sessions/${session.id}/complete",
        JSONObject().put("session_token", session.token).put("completed", completed ?: JSONObject.NULL).put("shown", completed == true),
    )

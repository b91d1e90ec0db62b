/*
 * Holds the startup screen's snapshot; the defaults describe a state that is still loading with
 * nothing resolved.
 */
package app.splash

import app.model.AdConfig
import app.model.AdSlot
import app.model.AppVersion
import app.model.ClientFeatures
import app.model.LegalDocument
import app.model.AgreementBrief
import app.model.PlatformInfo

data class StartupState(
    val loading: Boolean = true,
    val forceUpdate: AppVersion? = null,
    val pendingAgreements: List<AgreementBrief> = emptyList(),
    val documents: List<LegalDocument> = emptyList(),
    val features: ClientFeatures = ClientFeatures.NONE,
    val platform: PlatformInfo = PlatformInfo.DEFAULT,
    val adConfig: AdConfig = AdConfig.empty(),
    val splashSlot: AdSlot? = null,
    val banned: Boolean = false,
    val identityReady: Boolean = false,
    val startupError: String? = null,
    val message: String? = null,
    val installationIntroPending: Boolean = false
) {
    /**
     * Same value as ready.
     */
    val canStart: Boolean
        get() = ready

    /**
     * True only once loading is done, no forced update or pending agreement remains, the user is
     * not banned, identity is ready and no error is set. Message, ads, documents and the install
     * intro never affect it.
     */
    val ready: Boolean
        get() = !loading && forceUpdate == null && pendingAgreements.isEmpty() && !banned && identityReady && startupError == null
}

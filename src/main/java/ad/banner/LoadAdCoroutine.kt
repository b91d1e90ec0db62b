/*
 * Registers callback with loader.display for adType. The condition passed holds only while
 * container is unreleased and slot allows presentation.
 */
package ad.banner

import ads.core.AdOutcome
import ads.core.BannerContainer
import app.model.AdSlot
import app.model.AdType

private suspend fun loadAdCoroutine(
    loader: WindmillAdLoader,
    adType: AdType,
    callback: (AdOutcome) -> Unit,
    container: BannerContainer,
    slot: AdSlot
) = loader.display.registerWhen(
    adType,
    { !container.isReleased && slot.isPresentationAllowed() },
    callback
)

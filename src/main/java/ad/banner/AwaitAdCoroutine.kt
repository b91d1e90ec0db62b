/*
 * Awaits loader.loader.checkAdReadiness(slot) and pairs its result with Unit.
 */
package ad.banner

import app.model.AdSlot

private suspend fun awaitAdCoroutine(loader: WindmillAdLoader, slot: AdSlot) =
    loader.loader.checkAdReadiness(slot) to Unit

/*
 * The disposal result for one page instance, which reports that instance as no longer foreground
 * when its effect leaves.
 */
package app.nav

import androidx.compose.runtime.DisposableEffectResult
import app.startup.AppContainer

class PageAdDisposable(
    private val container: AppContainer,
    private val pageInstance: String,
    private val pageCode: String,
) : DisposableEffectResult {

    override fun dispose() {
        // Checks ownership first, so a newer instance already set on the processor is not marked
        // background.
        if (container.rewardProcessor.instanceId == pageInstance) {
            container.rewardProcessor.setPresentation(pageCode, pageInstance, false)
        }
    }
}

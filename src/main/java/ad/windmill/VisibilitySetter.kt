/*
 * Maps a boolean to container visibility, using INVISIBLE rather than GONE so the layout space is
 * kept.
 */
package ad.windmill

import ads.reward.AdContainerView
import android.view.View

internal class VisibilitySetter(
    private val container: AdContainerView,
) : (Boolean) -> Unit {
    override fun invoke(visible: Boolean) {
        container.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }
}

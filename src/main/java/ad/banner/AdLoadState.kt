/*
 * Per-request state WindmillAdLoader's listener callbacks, timeout and cleanup share: whether an
 * outcome was delivered, whether the ad showed, and the info of its dismissal.
 */
package ad.banner

import com.windmill.sdk.models.AdInfo

internal class AdLoadState {
    var finished = false
    var shown = false
    var dismissInfo: AdInfo? = null
}

/** Whether a native load's success callback was already handled. */
internal class NativeLoadState {
    var handled = false
}

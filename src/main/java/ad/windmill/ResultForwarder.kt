/*
 * Passes each result on unchanged and, only for an ErrorResult, dismisses the container after the
 * callback has run.
 */
package ad.windmill

import ads.reward.AdContainerView
import ads.reward.AdResult

/** 将结果转发给底层回调；错误结果时关闭容器。 */
internal class ResultForwarder(
    private val onResult: (AdResult) -> Unit,
    private val container: AdContainerView,
) : (AdResult) -> Unit {
    override fun invoke(result: AdResult) {
        onResult(result)
        when (result) {
            is AdResult.ErrorResult -> container.dismiss()
            else -> Unit
        }
    }
}

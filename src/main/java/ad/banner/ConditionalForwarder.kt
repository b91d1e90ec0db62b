/*
 * Wraps a result callback so each AdOutcome is passed on only while guard.isCurrent() is true;
 * otherwise it is dropped without notice.
 */
package ad.banner

import ads.core.AdOutcome

/**
 * 返回结果的条件转发器。
 * 封装了“如果当前请求仍有效，才将结果回调给调用方”的逻辑。
 *
 * @param guard   守卫，用于检查当前请求是否仍有效
 * @param forward 实际的结果转发回调
 */
internal class ConditionalForwarder(
    private val guard: AccountInfo,
    private val forward: (AdOutcome) -> Unit,
) : (AdOutcome) -> Unit {
    fun forwardIfActive(result: AdOutcome) {
        if (guard.isCurrent()) {
            forward(result)
        }
    }
    /**
     * This lets the instance go wherever an (AdOutcome) -> Unit is expected.
     */
    override fun invoke(result: AdOutcome) = forwardIfActive(result)
}

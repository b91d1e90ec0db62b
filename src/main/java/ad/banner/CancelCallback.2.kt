/*
 * Ignores the optional cause: closes the session, reports a cancelled event and cancels the
 * timeout job.
 */
package ad.banner

import kotlinx.coroutines.Job

internal class CancelCallback(
    private val session: AdSession, /*广告会话*/
    private val reporter: AdEventReporter?, /*事件汇报*/
    private val timeoutJob: Job /*超时任务*/
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        session.close() /*广告会话关闭*/
        reporter?.report("cancelled") /*事件汇报*/
        timeoutJob.cancel() /*超时任务取消*/
    }
}

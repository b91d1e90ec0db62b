/*
 * Accumulates running time from a millisecond clock: setRunning switches accumulation on or off,
 * and tick returns the total.
 */
package app.article

/**
 * 累计运行时长的秒表. 运行时按时钟增量累加; 暂停时冻结读数, 下次恢复接着算.
 *
 * [now] 返回当前毫秒读数; 回拨的增量按 0 计.
 */
class Stopwatch(private val now: () -> Number) {
    private var lastTime = now().toLong()
    private var running = false
    private var elapsed = 0L

    /** 推进一拍; 返回当前累计毫秒. */
    fun tick(): Long {
        val current = now().toLong()
        // Only running intervals count, and a backward step adds 0; e.g. the clock going from 500
        // to 300 adds nothing.
        if (running) elapsed += (current - lastTime).coerceAtLeast(0L)
        lastTime = current
        return elapsed
    }

    /** 先 tick 一下取累计读数, 再切换运行态; 后续 [tick] 按新态累加/挂起. */
    fun setRunning(running: Boolean): Long = tick().also { this.running = running }
}

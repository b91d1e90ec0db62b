/*
 * Plays a sound for credited rewards and publishes coin credits to collectors, skipping repeated
 * transaction ids. Credits go out through tryEmit, so the caller never suspends.
 */
package app.reward

import app.voice.SoundPlayer
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class RewardTracker(
    private val sounds: SoundPlayer,
    private val onPlayed: (() -> Unit)?
) {
    /**
     * With a buffer of 4 and DROP_OLDEST, tryEmit always succeeds, and slow collectors lose the
     * oldest credits. With no replay, nothing is kept when nobody collects.
     */
    private val events = MutableSharedFlow<CoinCredit>(
        extraBufferCapacity = 4,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val eventFlow: SharedFlow<CoinCredit> = events.asSharedFlow()
    private var lastBatchId: Long? = null
    private val seenTransactionIds = linkedSetOf<String>()

    fun playSound(label: String, creditedPoints: Int, openSpeaker: Boolean = true): Boolean {
        // Nonpositive points play nothing and return false.
        if (creditedPoints <= 0) return false

        sounds.play()
        onPlayed?.invoke()
        return true
    }

    /** A credit with no transaction id, as the claim screens announce it: the sound only. */
    fun append(title: String, amount: Int, positive: Boolean): Boolean = playSound(title, amount, positive)

    /**
     * Guards lastBatchId and the seen set against concurrent callers.
     */
    @Synchronized
    fun recordTransaction(batchId: Long, transactionId: String, source: String, creditedPoints: Int): Boolean {
        if (transactionId.isBlank() || source.isBlank() || creditedPoints <= 0) return false
        // Seen transaction ids are only tracked within the current batch
        if (lastBatchId == null || lastBatchId != batchId) {
            lastBatchId = batchId
            seenTransactionIds.clear()
        }
        // A repeat id returns false and emits nothing.
        if (!seenTransactionIds.add(transactionId)) return false
        events.tryEmit(CoinCredit(source, creditedPoints))
        return true
    }
}

/*
 * Sizes for the avatar decode: the power-of-two subsampling that keeps the shorter side at least
 * 256 pixels, and the offsets of the centred square cut.
 */
package app.profile

internal object SampleSizer {
    private const val TARGET = 256

    fun sampleSize(sourceWidth: Int, sourceHeight: Int): Int {
        var size = 1
        while (minOf(sourceWidth, sourceHeight) / (size * 2) >= TARGET) size *= 2
        return size
    }

    /** The top-left corner of the largest centred square: 400x300 gives (50, 0). */
    fun cropOffset(sourceWidth: Int, sourceHeight: Int): Pair<Int, Int> {
        val side = minOf(sourceWidth, sourceHeight)
        return (sourceWidth - side) / 2 to (sourceHeight - side) / 2
    }
}

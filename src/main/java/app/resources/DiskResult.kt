/*
 * Holds a fetch result that is still an undecoded byte source, with an optional MIME type and an
 * origin; two results are equal only when all three fields are equal.
 */
package app.resources

import app.decode.DataSource
import app.decode.ImageSource

class DiskResult(
    val source: ImageSource,
    val mimeType: String?,
    val dataSource: DataSource,
) : NavData() {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return other is DiskResult &&
            source == other.source &&
            mimeType == other.mimeType &&
            dataSource == other.dataSource
    }

    override fun hashCode(): Int {
        var result = source.hashCode()
        // A null mimeType hashes as 0, matching equals, which treats two nulls as equal.
        result = 31 * result + (mimeType?.hashCode() ?: 0)
        result = 31 * result + dataSource.hashCode()
        return result
    }
}

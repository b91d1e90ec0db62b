/*
 * Suspending wrapper that returns ImageReader's bytes for a URI, or null when ImageReader gives
 * null.
 */
package app.ui.task

import android.content.Context
import android.net.Uri
import app.media.ImageReader

internal class ReadImageBytesCoroutine(
    private val context: Context,
    private val uri: Uri,
) {
    suspend fun invoke(): ByteArray? {
        return ImageReader.readBytes(context, uri)
    }
}

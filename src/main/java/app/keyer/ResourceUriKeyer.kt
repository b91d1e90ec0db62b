/*
 * Builds a cache key string from a Uri: for android.resource URIs it appends a dash and a digest
 * of the current resources configuration, and any other scheme uses the URI text alone.
 */
package app.keyer

import android.content.ContentResolver
import android.net.Uri
import app.config.ConfigDigest
import app.request.Options

internal class ResourceUriKeyer : Keyer<Uri> {
    override fun buildKey(data: Uri, options: Options): String {
        return when (data.scheme) {
            // Resource URIs resolve differently per configuration, so the key includes it.
            ContentResolver.SCHEME_ANDROID_RESOURCE -> {
                data.toString() + '-' +
                    ConfigDigest.digest(options.context.resources.configuration)
            }
            else -> data.toString()
        }
    }
}

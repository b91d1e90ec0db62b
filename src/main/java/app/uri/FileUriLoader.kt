/*
 * Checks whether a Uri names a local file by an absolute path and, if so, maps it to a File.
 * Content Uris and other schemes yield null.
 */
package app.uri

import android.net.Uri
import java.io.File
import request.Options
import util.getFileName
import util.isContentUri

class FileUriLoader : DataMapper<Uri> {

    fun isLocalFileUri(uri: Uri): Boolean {
        if (uri.isContentUri()) return false
        val scheme = uri.scheme
        if (scheme == null || scheme == "file") {
            if (uri.path.orEmpty().startsWith("/") && uri.getFileName() != null) {
                return true
            }
        }
        return false
    }

    override fun load(data: Uri, options: Options): File? {
        if (!isLocalFileUri(data)) return null
        return if (data.scheme == "file") {
            data.path?.let { File(it) }
        } else {
            // A Uri with no scheme, such as /sdcard/a.jpg, is used whole as the file path.
            File(data.toString())
        }
    }
}

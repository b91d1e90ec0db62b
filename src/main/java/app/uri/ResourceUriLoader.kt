/*
 * Rewrites a named android.resource Uri into its numeric form by looking up the type and name in
 * the owning package's resources. Uris of any other shape give null.
 */
package app.uri

import android.net.Uri
import request.Options

/** Loads `android.resource://` URIs by resolving them to a concrete `.../resId` URI. */
internal class ResourceUriLoader : DataMapper<Uri> {

    override fun load(data: Uri, options: Options): Uri? {
        return resolveResourceUri(data, options)
    }

    private fun isAndroidResourceUri(uri: Uri): Boolean =
        uri.scheme == "android.resource" &&
            !uri.authority.isNullOrBlank() &&
            uri.pathSegments.size == 2

    private fun resolveResourceUri(uri: Uri, options: Options): Uri? {
        if (!isAndroidResourceUri(uri)) return null

        val authority = uri.authority.orEmpty()
        val packageManager = options.context.packageManager
        val res = packageManager.getResourcesForApplication(authority)
        val type = uri.pathSegments[0]
        val name = uri.pathSegments[1]
        val id = res.getIdentifier(name, type, authority)
        check(id != 0) { "Invalid android.resource URI: $uri" }
        return Uri.parse("android.resource://$authority/$id")
    }
}

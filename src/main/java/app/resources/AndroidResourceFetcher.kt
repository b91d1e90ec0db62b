/*
 * Turns an android.resource URI into either a ready drawable or an undecoded byte source. fetch
 * reads the package from the authority and the numeric resource id from the first path segment,
 * then picks the Resources object for that package. It guesses a MIME type from the resource's
 * file path. XML resources are inflated as drawables, with vectors rasterized to bitmaps;
 * everything else is streamed as a DiskResult. The nested Factory only claims URIs whose scheme is
 * android.resource.
 */
package app.resources

import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.util.TypedValue
import android.webkit.MimeTypeMap
import app.decode.DataSource
import app.decode.DecodeOptions
import app.decode.createImageSource
import app.loader.ImageLoader
import app.request.Options
import app.util.DrawableUtils
import app.util.getDrawableCompat
import app.util.getXmlDrawableCompat
import app.util.isVector
import app.util.mimeTypeFromUrl
import okio.buffer
import okio.source

class AndroidResourceFetcher(
    private val uri: Uri,
    private val options: Options,
) : AdSlot {
    override suspend fun fetch(): NavData {
        val packageName = uri.authority?.takeIf(String::isNotBlank) ?: uri.invalidUri()
        val resourceId = uri.pathSegments.firstOrNull()?.toIntOrNull() ?: uri.invalidUri()
        val context = options.context
        val resources =
            if (packageName == context.packageName) context.resources
            else context.packageManager.getResourcesForApplication(packageName)
        val value = TypedValue()
        // With resolveRefs true, value.string holds the file path, e.g. res/drawable/icon.png;
        // cutting from the first slash gives /drawable/icon.png, whose extension drives the MIME
        // lookup.
        resources.getValue(resourceId, value, true)
        val path = value.string.substring(value.string.indexOf('/')).toString()
        val mimeType = MimeTypeMap.getSingleton().mimeTypeFromUrl(path)
        if (mimeType == "text/xml") {
            var drawable =
                if (packageName == context.packageName) context.getDrawableCompat(resourceId)
                else context.getXmlDrawableCompat(resources, resourceId)
            // Vectors are rasterized to the config, size and scale in options, and rendered
            // records that; other XML drawables pass through unchanged.
            val rendered = drawable.isVector()
            if (rendered) {
                val bitmap = DrawableUtils.convertToBitmap(
                    drawable,
                    options.config,
                    options.size,
                    options.scale,
                    options.allowInexactSize,
                )
                drawable = BitmapDrawable(context.resources, bitmap)
            }
            return DrawableResult(drawable, rendered, DataSource.DISK)
        }
        val resourceValue = TypedValue()
        // openRawResource fills resourceValue, so its density reaches DecodeOptions for scaling
        // during decode.
        val source = resources.openRawResource(resourceId, resourceValue).source().buffer()
        val density = resourceValue.density
        return DiskResult(
            source = createImageSource(source, context, DecodeOptions(packageName, resourceId, density)),
            mimeType = mimeType,
            dataSource = DataSource.DISK,
        )
    }

    /**
     * The Nothing return type lets this sit on the right of an elvis operator.
     */
    fun Uri.invalidUri(): Nothing {
        error("Invalid android.resource URI: $this")
    }

    class Factory : AdSlot.Factory<Uri> {
        override fun create(data: Uri, options: Options, imageLoader: ImageLoader): AdSlot? {
            // Returning null leaves the URI for other factories.
            if (!data.isAndroidResource()) return null
            return AndroidResourceFetcher(data, options)
        }

        private fun Uri.isAndroidResource(): Boolean = scheme == "android.resource"
    }

    companion object
}

/*
 * Shows two shop UI pieces: an address card and a cover image. The card lays out an icon badge,
 * the receiver, phone and address, a chip for default addresses, and an edit button. The cover
 * passes its URL through ImageUrls.resolve and picks a path: an icon when nothing resolves, a Coil
 * request that borrows the thumbnail's memory-cached image, or a plain subcomposed load. Both read
 * theme colors on each composition and share no state.
 */
package app.ui.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.image.ImageUrls
import app.model.ShopAddress
import app.ui.theme.AppTheme
import coil.compose.AsyncImage
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest

@Composable
fun ShopCover(
    imageUrl: String,
    modifier: Modifier = Modifier,
    thumbnail: Boolean = false,
    compact: Boolean = false,
    contentScale: ContentScale = ContentScale.Crop,
    thumbnailPlaceholder: Boolean = false,
) {
    val colors = AppTheme.getColors()
    // The background sits under every branch, so it shows while an image loads or after it fails.
    Box(
        modifier = modifier.background(colors.coverBackground),
        contentAlignment = Alignment.Center,
    ) {
        // A null result means there is no image to load, which selects the icon branch.
        val resolvedUrl = ImageUrls.resolve(imageUrl, thumbnail)
        if (resolvedUrl == null) {
            // No image available: show a fallback icon sized for the layout
            app.ui.components.ConfiguredIcon(
                app.ui.components.AppIcons.ImageIcon(),
                null,
                Modifier.size((if (compact) 24 else 72).dp),
                if (compact) colors.secondaryText else colors.mutedIcon,
            )
        } else if (thumbnailPlaceholder) {
            val context = LocalContext.current
            // The thumbnail's cached image stands in while the requested image loads
            val request = remember(context, resolvedUrl, imageUrl) {
                ImageRequest.Builder(context)
                    .data(resolvedUrl)
                    .placeholderMemoryCacheKey(ImageUrls.resolve(imageUrl, true))
                    .crossfade(false)
                    .build()
            }
            AsyncImage(request, null, Modifier.fillMaxSize(), contentScale = contentScale)
        } else {
            // The empty loading and error slots draw nothing, leaving the cover background
            // visible.
            SubcomposeAsyncImage(
                resolvedUrl,
                null,
                Modifier.fillMaxSize(),
                loading = {},
                error = {},
                contentScale = contentScale,
            )
        }
    }
}

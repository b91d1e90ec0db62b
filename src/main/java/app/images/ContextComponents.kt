package app.images

import coil.ImageLoader
import coil.memory.MemoryCache

/** The app's image components: the image loader and its memory cache. */
class ContextComponents(val imageLoader: ImageLoader) {
    fun imageCache(): MemoryCache? = imageLoader.memoryCache
}

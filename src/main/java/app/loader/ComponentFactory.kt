package app.loader

import android.content.Context
import app.images.ContextComponents
import coil.ImageLoader
import coil.memory.MemoryCache

/** Builds the image components: a loader with a memory cache of a quarter of the app's memory. */
object ComponentFactory {
    fun create(context: Context): ContextComponents = ContextComponents(
        ImageLoader.Builder(context)
            .memoryCache { MemoryCache.Builder(context).maxSizePercent(0.25).build() }
            .crossfade(true)
            .build(),
    )
}

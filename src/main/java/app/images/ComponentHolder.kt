package app.images

import coil.ImageLoader
import coil.ImageLoaderFactory

/**
 * Implemented by the Application: it hands its image components to coil, which builds its
 * singleton image loader from them once.
 */
interface ComponentHolder : ImageLoaderFactory {
    val component: ContextComponents

    override fun newImageLoader(): ImageLoader = component.imageLoader
}

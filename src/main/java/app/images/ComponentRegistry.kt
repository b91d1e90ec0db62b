package app.images

import android.content.Context
import coil.Coil

/** The image components in use: those of coil's singleton loader, built once per process. */
object ComponentRegistry {
    fun get(context: Context): ContextComponents = ContextComponents(Coil.imageLoader(context))
}

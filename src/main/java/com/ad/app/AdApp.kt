/*
 * Application that runs startup setup in a fixed order, builds the AppServices container last, and
 * empties the image cache when memory is trimmed while the UI is hidden or later.
 */
package com.ad.app

import android.app.Application
import android.content.ComponentCallbacks2
import app.bootstrap.Bootstrap
import app.images.ComponentHolder
import app.images.ComponentRegistry
import app.images.ContextComponents
import app.loader.ComponentFactory
import app.model.BrandStyle
import app.startup.ActivityTracker
import app.startup.AppServices
import app.startup.StartupInit

class AdApp : Application(), ComponentHolder {
    /**
     * Assigned only at the end of onCreate, so reading it any earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var container: AppServices

    /**
     * ComponentFactory.create is called again on every read; the getter keeps no reference.
     */
    override val component: ContextComponents
        get() = ComponentFactory.create(this)

    override fun onCreate() {
        super.onCreate()

        StartupInit.run(this)
        Bootstrap.run(this)
        BrandStyle.loadFromAssets(assets)

        registerActivityLifecycleCallbacks(ActivityTracker)

        container = AppServices(this)
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)

        // TRIM_MEMORY_UI_HIDDEN and every higher level clear the cache; a null cache is skipped.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            ComponentRegistry.get(this).imageCache()?.let { imageCache ->
                imageCache.clear()
            }
        }
    }
}

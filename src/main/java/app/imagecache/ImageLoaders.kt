/*
 * Builds a Coil image loader whose memory and disk caches come from the two size-capped factories
 * below.
 */
package app.imagecache

import android.content.Context
import coil.ImageLoader
import coil.disk.DiskCache
import coil.memory.MemoryCache

/**
 * 图片加载器
 */
object ImageLoaders {
    /**
     * 创建Android平台图片加载器
     */
    fun createImageLoader(context: Context): ImageLoader {
        // Each call makes a new loader with its own caches, so callers should reuse one instance.
        return ImageLoader.Builder(context)
            // 淡入动画时长80毫秒
            .crossfade(80)
            // 自定义内存缓存（24MB）
            .memoryCache { createMemoryCache(context) }
            // 自定义磁盘缓存（64MB）
            .diskCache { createDiskCache(context) }
            .build()
    }
    
    /**
     * 创建内存缓存
     * 最大24MB
     */
    fun createMemoryCache(context: Context): MemoryCache {
        // 24 * 1024 * 1024 is 25,165,824 bytes, within Int range.
        return MemoryCache.Builder(context)
            .maxSizeBytes(24 * 1024 * 1024)  // 24MB
            .build()
    }
    
    /**
     * 创建磁盘缓存
     * 最大64MB
     */
    fun createDiskCache(context: Context): DiskCache {
        // Files sit under cacheDir/image_cache, which Android may clear when storage runs low.
        return DiskCache.Builder()
            .directory(context.cacheDir.resolve("image_cache"))
            .maxSizeBytes(64 * 1024 * 1024L)  // 64MB
            .build()
    }
}

/*
 * Implements Cache on top of DiskLruCache, keying each entry by a SHA-256 hex digest of the
 * caller's key. Each entry holds two files, metadata at index 0 and data at index 1. The snapshot
 * and editor wrappers convert back and forth, so a reader can turn into an editor and an editor
 * can reopen a snapshot.
 */
package app.cache

import okio.ByteString.Companion.encodeUtf8
import okio.FileSystem
import okio.Path
import z5.j0_2

class DiskCache(
    val maxSize: Long,
    val directory: Path,
    override val fileSystem: FileSystem,
    taskRunner: j0_2
) : Cache {
    /**
     * valueCount 2 matches the two file indices in the companion object.
     */
    private val diskLruCache =
        DiskLruCache(
            fileSystem = fileSystem,
            directory = directory,
            appVersion = 1,
            valueCount = 2,
            maxSize = maxSize,
            taskRunner = taskRunner
        )

    /**
     * Returns null when the cache has no snapshot for the hashed key.
     */
    override fun get(key: String) = diskLruCache[key.keyOf()]?.let(::CacheSnapshot)

    override fun edit(key: String) = diskLruCache.edit(key.keyOf())?.let(::CacheEditor)

    // Entries are stored under the SHA-256 hex digest of the key
    private fun String.keyOf() = encodeUtf8().sha256().hex()

    class CacheSnapshot(
        private val snapshot: DiskLruCache.DiskLruSnapshot
    ) : Cache.Snapshot {
        override val data get() = snapshot.getFile(FILE_DATA)

        override val metadata get() = snapshot.getFile(FILE_METADATA)

        // Returns null when the underlying snapshot yields no editor.
        override fun edit() = snapshot.edit()?.let(::CacheEditor)

        // Aborting a read only closes the underlying snapshot.
        override fun abort() = snapshot.close()
    }

    class CacheEditor(
        private val entry: DiskLruCache.DiskLruEntry
    ) : Cache.Editor {
        override val data get() = entry.getFile(FILE_DATA)

        override val metadata get() = entry.getFile(FILE_METADATA)

        /**
         * Returns null when the entry gives no snapshot.
         */
        override fun openSnapshot() = entry.openSnapshot()?.let(::CacheSnapshot)

        override fun close() = entry.close()
    }

    companion object {
        /**
         * Both indices must stay below valueCount 2.
         */
        private const val FILE_METADATA = 0
        private const val FILE_DATA = 1
    }
}

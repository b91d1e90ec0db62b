/*
 * Keeps the current AppConfig in Compose state and mirrors it to the session's style file. A
 * coroutine Mutex serializes callers, and session.storageLock() guards the file. loadStyle parses
 * and persists fresh JSON, keeping the config in memory even if the write fails. resolveStyle
 * reads the file once, unless loadStyle has already set loaded. Both ignore payloads over 4 MiB
 * and use session.styleVersion() to drop work that races a version change.
 */
package app.realtime

import android.util.Log
import androidx.compose.runtime.mutableStateOf
import app.model.BrandStyle
import java.io.FileOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class StyleCache(private val session: AdSession) {
    /** The login page the invite page sends a guest to. */
    fun loginRoute(): String = "wechatLogin"

    fun brandStyle(): BrandStyle = currentConfig()

    private val mutex = Mutex()
    /**
     * Once true, resolveStyle returns the in-memory style without touching the file.
     */
    private var loaded = false
    private var cachedJson: String? = null
    /**
     * Set after a failed write so that the next identical payload is written again instead of
     * skipped.
     */
    private var dirty = false
    private var cacheVersion = session.styleVersion()
    /**
     * Starts at the default config, so style is not null before any load.
     */
    private val styleState = mutableStateOf<BrandStyle?>(BrandStyle.DEFAULT)

    var style: BrandStyle?
        get() = styleState.value
        private set(value) {
            styleState.value = value
        }

    /** The style in use: the server's one, or the bundled one. */
    fun currentConfig(): BrandStyle = style ?: BrandStyle.DEFAULT
    fun settings(): BrandStyle? = style

    suspend fun loadStyle(json: JSONObject?): BrandStyle? = mutex.withLock {
        // A null json returns the current style and leaves version and loaded untouched.
        val styleJson = json ?: return style
        val version = session.styleVersion()
        withContext(Dispatchers.IO) {
            val content = styleJson.toString()
            // Skips all work when the same JSON is already persisted for the same version.
            if (content == cachedJson && !dirty && version == cacheVersion) return@withContext style
            val bytes = content.toByteArray(Charsets.UTF_8)
            // 4 * 1024 * 1024 is 4194304 bytes; larger payloads are ignored and the current style
            // is returned.
            if (bytes.size > 4 * 1024 * 1024) return@withContext style
            // Identical content differing only by dirty or version reuses the parsed config; a
            // parse failure returns the current style.
            val config = if (content == cachedJson) style else BrandStyle.parse(content) ?: return@withContext style
            synchronized(session.storageLock()) {
                // The version is checked again under the storage lock; if it changed since it was
                // read above, the write and the state update are both dropped.
                if (version != session.styleVersion()) return@withContext style
                var output: FileOutputStream? = null
                try {
                    output = session.styleFile().startWrite()
                    output.write(bytes)
                    session.styleFile().finishWrite(output)
                    // After commit the base file must exist with exactly the written length,
                    // otherwise the write is rolled back through the IOException path.
                    if (!session.styleFile().getBaseFile().isFile || session.styleFile().getBaseFile().length() != bytes.size.toLong()) {
                        throw IOException("Style cache was not committed")
                    }
                    dirty = false
                } catch (exception: IOException) {
                    session.styleFile().failWrite(output)
                    dirty = true
                    Log.w("brand-style", "Cannot persist validated style; retained memory snapshot", exception)
                }
                // Assigned on both success and failure, so memory always holds the newly validated
                // config.
                style = config
                cachedJson = content
                cacheVersion = version
            }
            loaded = true
            style
        }
    }

    suspend fun resolveStyle(): BrandStyle? = mutex.withLock {
        if (!loaded) {
            withContext(Dispatchers.IO) {
                synchronized(session.storageLock()) {
                    try {
                        // The size is checked through the channel before reading, so an oversized
                        // file is never loaded into memory; null marks it as oversized.
                        val content = session.styleFile().openRead().use { input ->
                            if (input.channel.size() > 4 * 1024 * 1024) null
                            else input.readBytes().toString(Charsets.UTF_8)
                        }
                        if (content == null) {
                            session.styleFile().delete()
                            Log.w("brand-style", "Discarded style cache exceeding budget")
                            // Returning here still reaches loaded = true, so a discarded file is
                            // not read again.
                            return@synchronized
                        }
                        val remote = BrandStyle.parse(content)
                        if (remote == null) {
                            session.styleFile().delete()
                            Log.w("brand-style", "Discarded invalid style cache")
                            return@synchronized
                        }
                        style = remote
                        cachedJson = content
                        // Recording the version now lets a later loadStyle with the same content
                        // and version skip rewriting.
                        cacheVersion = session.styleVersion()
                    } catch (missing: FileNotFoundException) {
                        // No cache has been written yet.
                    } catch (exception: IOException) {
                        Log.w("brand-style", "Cannot read style cache", exception)
                    }
                }
            }
            loaded = true
        }
        style
    }
}

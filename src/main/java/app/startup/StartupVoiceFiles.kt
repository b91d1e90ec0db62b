/*
 * Keeps the startup voice in the app's files. When the file is missing and the voice is enabled
 * with a URL, getCachedFile downloads it on the IO dispatcher, and it returns the file either way,
 * so callers must check that it exists.
 */
package app.startup

import android.content.Context
import app.model.StartupVoice
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** The startup voice's local copy: fetched once from its URL, then read from the app's files. */
class StartupVoiceFiles(context: Context) {
    private val dir = File(context.filesDir, "startup-voice")
    private val client = OkHttpClient()

    suspend fun getCachedFile(voice: StartupVoice): File = withContext(Dispatchers.IO) {
        // The name comes from the URL's hash code, so a changed URL downloads a new file.
        val file = File(dir, "${voice.url.hashCode().toUInt()}.audio")
        if (!file.isFile && voice.enabled && voice.url.isNotBlank()) {
            dir.mkdirs()
            // A failed request deletes any partial file, so the next call retries.
            runCatching {
                client.newCall(Request.Builder().url(voice.url).build()).execute().use { response ->
                    if (response.isSuccessful) response.body?.byteStream()?.use { input -> file.outputStream().use(input::copyTo) }
                }
            }.onFailure { file.delete() }
        }
        file
    }
}

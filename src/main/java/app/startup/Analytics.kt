package app.startup

import android.content.Context
import android.media.MediaPlayer
import android.util.Log
import app.realtime.AdSession
import java.io.File

/**
 * Collects the app's usage events, written out when the app leaves the foreground, and plays the
 * startup voice: once per process session, within the daily limit the platform sets.
 */
class Analytics(private val context: Context, private val session: AdSession) {
    private val events = mutableListOf<String>()
    private var player: MediaPlayer? = null

    @Synchronized
    fun trackPrivacyConsent() {
        events += "privacy_consent@${System.currentTimeMillis()}"
    }

    @Synchronized
    fun onStop() {
        release()
        if (events.isEmpty()) return
        Log.i("analytics", events.joinToString())
        events.clear()
    }

    /** Plays the cached startup voice when it is on, present and today's plays are under the limit. */
    fun play(dailyLimit: Int, enabled: Boolean, file: File) {
        session.markVoiceHandled()
        if (!enabled || !file.isFile || session.voicePlaysToday() >= dailyLimit) return
        release()
        val created = MediaPlayer()
        player = runCatching {
            created.apply {
                setDataSource(file.path)
                setOnCompletionListener { release() }
                prepare()
                start()
            }
        }.onFailure {
            created.release()
            Log.w("analytics", "startup voice could not play", it)
        }.getOrNull()
        if (player != null) session.countVoicePlay()
    }

    fun release() {
        player?.release()
        player = null
    }
}

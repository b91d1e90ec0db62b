/*
 * Plays the short reward sound RewardTracker asks for: a system acknowledgement tone on the music
 * stream, so no sound file is needed. A device that cannot give a tone generator plays nothing.
 */
package app.voice

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.util.Log

class SoundPlayer {
    fun play() {
        try {
            val tone = ToneGenerator(AudioManager.STREAM_MUSIC, VOLUME)
            tone.startTone(ToneGenerator.TONE_PROP_ACK, DURATION_MS)
            // The generator is released once the tone has had time to play.
            Handler(Looper.getMainLooper()).postDelayed({ tone.release() }, DURATION_MS + 100L)
        } catch (e: RuntimeException) {
            Log.w("sound", "奖励提示音不可用", e)
        }
    }

    private companion object {
        const val VOLUME = 80
        const val DURATION_MS = 200
    }
}

/*
 * Depending on whether the user is new, either releases the analytics object or plays the cached
 * startup voice through it.
 */
package app.nav

import androidx.compose.runtime.withFrameNanos
import app.model.StartupVoice
import app.startup.AppContainer
import java.io.File

/**
 * When [isNewUser] is false, only releases; otherwise waits for the next frame and plays
 * the cached startup voice.
 * - [appContainer]: application dependency scope.
 */
internal suspend fun snapshotSaveCoroutine(isNewUser: Boolean, appContainer: AppContainer) {
    if (!isNewUser) {
        appContainer.analytics.release()
        return
    }
    // Suspends until the next frame, so playback is requested only after a frame callback has run.
    withFrameNanos { }
    val startupConfig = appContainer.updateChecker.loadDecision()
    // A missing config or voice falls back to a default StartupVoice, and a missing platform limit
    // falls back to 3.
    val voice = startupConfig?.startupVoice ?: StartupVoice()
    val cached: File = appContainer.startupVoiceFiles.getCachedFile(voice)
    appContainer.analytics.play(
        startupConfig?.platform?.voiceDailyLimit ?: 3,
        voice.enabled,
        cached
    )
}

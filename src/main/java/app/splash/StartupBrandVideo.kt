/*
 * Plays a bundled brand video full-screen at startup and reports once, through onComplete, whether
 * it ended normally (true) or was cut short by an error or timeout (false). A wrapped VideoView is
 * built once in the AndroidView factory, and its listeners share the remembered state flags with
 * the lifecycle observer and the timeout effect. stopVideo is the single exit path, and its flags
 * make the callback fire at most once. Playback position is saved on pause, and restored when the
 * video is prepared or the screen resumes.
 */
package app.splash

import android.media.AudioManager
import android.net.Uri
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.VideoView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.ui.components.appClickable
import app.ui.components.minimumTouchTarget
import app.ui.theme.AppTheme
import com.ad.app.R
import kotlinx.coroutines.delay

@Composable
fun StartupBrandVideo(
    onComplete: (Boolean) -> Unit,
    withAudio: Boolean = true,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keeps the latest callback so that listeners captured once in the factory never call a stale
    // lambda.
    val onFinished = rememberUpdatedState(onComplete)
    val videoViewState = remember { mutableStateOf<VideoView?>(null) }
    val isReadyState = remember { mutableStateOf(false) }
    val durationState = remember { mutableStateOf(0) }
    // Set to false only on dispose, which silences every late listener and timer.
    val isActiveState = remember { mutableStateOf(true) }
    val isFinishedState = remember { mutableStateOf(false) }
    // Survives recreation, so a rebuilt screen seeks back to where playback paused instead of
    // restarting at 0.
    val currentPositionState = rememberSaveable { mutableStateOf(0) }
    // Collected as state so the timeout effect below restarts on every lifecycle change.
    val currentLifecycleState by lifecycleOwner.lifecycle.currentStateFlow.collectAsState()

    fun stopVideo(finished: Boolean) {
        // A second call, such as a completion that arrives after the skip tap, returns here, so
        // onComplete fires only once.
        if (!isActiveState.value || isFinishedState.value) {
            return
        }

        isFinishedState.value = true
        videoViewState.value?.stopPlayback()
        onFinished.value(finished)
    }

    BackHandler(enabled = !isFinishedState.value) {
        stopVideo(finished = true)
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        AndroidView(
            factory = { context ->
                FrameLayout(context).apply {
                    clipChildren = true
                    setBackgroundColor(context.getColor(R.color.a))

                    val videoView = VideoView(context)
                    var videoWidth = 0
                    var videoHeight = 0

                    // Refits on every size change; before prepare both video sizes are 0, so the
                    // fit returns early.
                    addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                        fitVideoToLayout(this, videoView, videoWidth, videoHeight)
                    }

                    videoViewState.value = videoView
                    videoView.contentDescription = "${context.getString(R.string.a)}应用介绍"
                    val audioFocusRequest = if (withAudio) {
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
                    } else {
                        AudioManager.AUDIOFOCUS_NONE
                    }
                    // With AUDIOFOCUS_NONE the view does not take audio focus, matching the zero
                    // volume set on prepare.
                    videoView
                        .setAudioFocusRequest(audioFocusRequest)

                    videoView.setOnPreparedListener { mediaPlayer ->
                        if (!isActiveState.value || isFinishedState.value) {
                            return@setOnPreparedListener
                        }

                        val volume = if (withAudio) 1f else 0f
                        mediaPlayer.setVolume(volume, volume)
                        mediaPlayer.isLooping = false
                        videoWidth = mediaPlayer.videoWidth
                        videoHeight = mediaPlayer.videoHeight
                        // MediaPlayer reports -1 when the duration is unknown; clamping keeps the
                        // timeout arithmetic non-negative.
                        durationState.value = mediaPlayer.duration.coerceAtLeast(0)
                        isReadyState.value = true
                        fitVideoToLayout(this, videoView, videoWidth, videoHeight)
                        // Seeks to 0 on a first run, or to the saved position after recreation.
                        videoView.seekTo(currentPositionState.value)
                        // If the screen is not resumed yet, the ON_RESUME branch starts playback
                        // instead.
                        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                            videoView.start()
                        }
                    }
                    videoView.setOnCompletionListener {
                        stopVideo(finished = true)
                    }
                    videoView.setOnErrorListener { _, _, _ ->
                        stopVideo(finished = false)
                        // Returning true marks the error handled, so VideoView shows no error
                        // dialog of its own.
                        true
                    }
                    videoView.setVideoURI(
                        Uri.parse("android.resource://${context.packageName}/${R.raw.a}"),
                    )

                    // These full-size params are temporary; fitVideoToLayout replaces them once
                    // the video size is known.
                    val params = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        Gravity.CENTER,
                    )
                    addView(videoView, params)
                }
            },
            modifier = Modifier.fillMaxSize(),
        )

        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .statusBarsPadding()
                .padding(12.dp)
                .appClickable(onClick = { stopVideo(finished = true) })
                .minimumTouchTarget(),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "跳过",
                modifier = Modifier
                    .background(
                        color = AppTheme.colors.overlay.copy(alpha = 0.64f),
                        shape = RoundedCornerShape(50),
                    )
                    .padding(horizontal = 10.dp, vertical = 3.dp),
                color = AppTheme.colors.onOverlay,
                style = AppTheme.type.label,
            )
        }
    }

    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> {
                    // Saving before pausing lets both ON_RESUME and a recreated screen continue
                    // from the same frame.
                    videoViewState.value?.let { videoView ->
                        currentPositionState.value = videoView.currentPosition
                        videoView.pause()
                    }
                }

                Lifecycle.Event.ON_RESUME -> {
                    // Before prepare, the prepared listener handles seeking and starting.
                    if (!isReadyState.value || isFinishedState.value) {
                        return@LifecycleEventObserver
                    }

                    videoViewState.value?.let { videoView ->
                        videoView.seekTo(currentPositionState.value)
                        videoView.start()
                    }
                }

                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)

        onDispose {
            // Cleared first so that stopPlayback below, or any late callback, cannot reach
            // stopVideo and call onComplete during teardown.
            isActiveState.value = false
            lifecycleOwner.lifecycle.removeObserver(observer)
            videoViewState.value?.setOnCompletionListener(null)
            videoViewState.value?.setOnErrorListener(null)
            videoViewState.value?.stopPlayback()
        }
    }

    LaunchedEffect(
        currentLifecycleState,
        isReadyState.value,
        durationState.value,
    ) {
        // Leaving RESUMED cancels the pending delay, so the timeout counts only foreground time
        // and restarts in full on return.
        if (!currentLifecycleState.isAtLeast(Lifecycle.State.RESUMED)) {
            return@LaunchedEffect
        }

        // Without a prepared video, give up after a fixed timeout; otherwise wait for the rest of the video plus a margin.
        val remainingMs = if (!isReadyState.value) {
            8_000L
        } else {
            (
                durationState.value -
                    (videoViewState.value?.currentPosition ?: currentPositionState.value)
                ).coerceAtLeast(0)
                .toLong() + 5_000L
        }
        // For example, a 6000 ms video at 1500 ms waits 4500 + 5000 = 9500 ms; an unprepared video
        // waits 8000 ms.
        delay(remainingMs)
        stopVideo(finished = false)
    }
}

// Scales the video so it covers the whole layout, keeping its aspect ratio.
private fun fitVideoToLayout(
    layout: FrameLayout,
    videoView: VideoView,
    videoWidth: Int,
    videoHeight: Int,
) {
    // Zero sizes occur before the first layout or before prepare; dividing by them would give
    // infinite scales.
    if (layout.width <= 0 || layout.height <= 0 || videoWidth <= 0 || videoHeight <= 0) {
        return
    }

    // Taking the larger ratio makes the video cover both axes. For example, a 1080x1920 layout
    // with 1920x1080 video gives max(0.5625, 1.778) = 1.778, so 3413x1920, centered, with the
    // sides clipped by the parent.
    val scale = maxOf(
        layout.width.toFloat() / videoWidth.toFloat(),
        layout.height.toFloat() / videoHeight.toFloat(),
    )
    val targetWidth = (videoWidth * scale).toInt()
    val targetHeight = (videoHeight * scale).toInt()
    val currentParams: ViewGroup.LayoutParams? = videoView.layoutParams
    // Setting layoutParams requests a new layout, which fires the layout listener again; returning
    // on equal sizes ends that cycle.
    if (currentParams != null && currentParams.width == targetWidth && currentParams.height == targetHeight) {
        return
    }

    videoView.layoutParams = FrameLayout.LayoutParams(
        targetWidth,
        targetHeight,
        Gravity.CENTER,
    )
}

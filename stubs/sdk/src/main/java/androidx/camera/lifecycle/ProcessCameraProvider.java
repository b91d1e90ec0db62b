/*
 * Stand-in for CameraX's ProcessCameraProvider (CameraX is not served; a camera is a device): only
 * the members the scan screen calls. There is no camera here: the frame a test or the start hands
 * to showFrame (a luminance image, as the Y plane of a camera frame) is delivered to each bound
 * ImageAnalysis every 100 ms on the analyzer's executor, so the app's own decode path runs.
 */
package androidx.camera.lifecycle;

import android.content.Context;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.UseCase;
import androidx.concurrent.futures.ResolvableFuture;
import androidx.lifecycle.LifecycleOwner;
import com.google.common.util.concurrent.ListenableFuture;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();
    private static volatile byte[] frame;
    private static volatile int frameWidth;
    private static volatile int frameHeight;

    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "camera-stand-in");
        t.setDaemon(true);
        return t;
    });
    private final List<UseCase> bound = new ArrayList<>();
    private ScheduledFuture<?> ticking;

    private ProcessCameraProvider() {
    }

    /** What the camera sees from now on: [luminance] is width × height bytes, one per pixel; null shows nothing. */
    public static void showFrame(byte[] luminance, int width, int height) {
        frameWidth = width;
        frameHeight = height;
        frame = luminance;
    }

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        ResolvableFuture<ProcessCameraProvider> future = ResolvableFuture.create();
        future.set(INSTANCE);
        return future;
    }

    public synchronized void bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        for (UseCase useCase : useCases) bound.add(useCase);
        if (ticking == null) ticking = clock.scheduleWithFixedDelay(this::deliver, 100, 100, TimeUnit.MILLISECONDS);
    }

    public synchronized void unbindAll() {
        bound.clear();
        if (ticking != null) ticking.cancel(false);
        ticking = null;
    }

    private void deliver() {
        byte[] seen = frame;
        if (seen == null) return;
        List<UseCase> now;
        synchronized (this) {
            now = new ArrayList<>(bound);
        }
        for (UseCase useCase : now) {
            if (useCase instanceof ImageAnalysis) ((ImageAnalysis) useCase).deliver(seen, frameWidth, frameHeight);
        }
    }
}

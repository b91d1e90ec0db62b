/*
 * Stand-in for CameraX's ImageAnalysis: the analyzer set on it gets each frame the stand-in camera
 * delivers, on the analyzer's executor, one at a time (a frame still being analysed makes the next
 * one wait, as STRATEGY_KEEP_ONLY_LATEST drops it). See ProcessCameraProvider.
 */
package androidx.camera.core;

import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private Executor executor;
    private Analyzer analyzer;
    private final AtomicBoolean busy = new AtomicBoolean();

    private ImageAnalysis() {
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    /** Hands one frame of [width] × [height] luminance bytes to the analyzer, unless it still holds one. */
    public void deliver(byte[] luminance, int width, int height) {
        Executor target = executor;
        Analyzer receiver = analyzer;
        if (target == null || receiver == null || !busy.compareAndSet(false, true)) return;
        ImageProxy.PlaneProxy plane = new ImageProxy.PlaneProxy() {
            @Override
            public ByteBuffer getBuffer() {
                return ByteBuffer.wrap(luminance).asReadOnlyBuffer();
            }

            @Override
            public int getRowStride() {
                return width;
            }
        };
        ImageProxy image = new ImageProxy() {
            @Override
            public int getWidth() {
                return width;
            }

            @Override
            public int getHeight() {
                return height;
            }

            @Override
            public PlaneProxy[] getPlanes() {
                return new PlaneProxy[] {plane};
            }

            @Override
            public void close() {
                busy.set(false);
            }
        };
        try {
            target.execute(() -> receiver.analyze(image));
        } catch (RuntimeException rejected) {
            busy.set(false);
        }
    }

    public static final class Builder {
        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}

/* Stand-in for CameraX's Preview: it keeps the surface provider it is given and draws nothing (see ProcessCameraProvider). */
package androidx.camera.core;

public final class Preview extends UseCase {
    /** Where a preview draws: the PreviewView's. */
    public interface SurfaceProvider {
    }

    private SurfaceProvider surfaceProvider;

    private Preview() {
    }

    public void setSurfaceProvider(SurfaceProvider provider) {
        surfaceProvider = provider;
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}

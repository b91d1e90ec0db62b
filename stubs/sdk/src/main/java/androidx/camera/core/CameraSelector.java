/* Stand-in for CameraX's CameraSelector: only the back camera the scan screen asks for (see ProcessCameraProvider). */
package androidx.camera.core;

public final class CameraSelector {
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();

    private CameraSelector() {
    }
}

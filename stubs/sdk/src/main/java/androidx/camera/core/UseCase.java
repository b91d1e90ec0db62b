/* Stand-in for CameraX's UseCase: what ProcessCameraProvider binds (see ProcessCameraProvider). */
package androidx.camera.core;

public abstract class UseCase {
}

/*
 * Wraps onCameraPermission as a function forwarding the canOpenCamera flag to the view model.
 */
package app.nav

import app.ui.scan.CameraPermissionViewModel

internal class CameraPermissionAction(
    private val viewModel: CameraPermissionViewModel,
) : (Boolean) -> Unit {
    override fun invoke(canOpenCamera: Boolean) {
        viewModel.onCameraPermission(canOpenCamera)
    }
}

/*
 * The scan screen: asks for the camera, shows its preview and reads each frame's QR code with zxing
 * (CameraX's ImageAnalysis), or takes the 8-digit family number typed by hand; the family read is
 * shown in a sheet to join (JoinFamilyCardLambda, JoinFamilyConfirmSheetLambda), to acknowledge
 * when it cannot be joined (KnownSheetLambda) or to retry (JoinFamilySheetLambda). A join goes on
 * to the family page.
 */
package app.ui.scan

import android.Manifest
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.ui.components.AppBlockButton
import app.ui.components.AppBottomSheet
import app.ui.components.AppNavBar
import app.ui.components.AppText
import app.ui.components.AppTextField
import app.ui.components.ButtonStyle
import app.ui.components.LocalAppMessage
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref

/**
 * Asks for the camera on first composition and reports the answer through action. It shows the
 * scanner while the camera is granted, and a retry button when it is denied. A family number can
 * also be typed in a sheet; then one result sheet is chosen from the peek or error in PeekState.
 */
@Composable
fun PeekScreen(
    state: PeekState,
    action: (Boolean) -> Unit,
    onCode: (String) -> Unit,
    onPeek: (String) -> Unit,
    onRetry: () -> Unit,
    onDismiss: () -> Unit,
    onJoin: () -> Unit,
    onGoToFamily: () -> Unit,
    onMessageShown: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // The launcher reports the user's answer through the same action callback used for an
    // already-granted permission.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission(), action)
    // Runs once. An existing grant is reported as true directly; otherwise the system prompt
    // decides and its result arrives through the launcher.
    LaunchedEffect(Unit) {
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        if (granted) action(true) else permission.launch(Manifest.permission.CAMERA)
    }
    val messages = LocalAppMessage.current
    LaunchedEffect(state.message) {
        state.message?.let { messages.show(it); onMessageShown() }
    }
    // Navigates once joined turns true; the false value at the start does nothing.
    LaunchedEffect(state.joined) { if (state.joined) onGoToFamily() }
    val sheetVisible = remember { mutableStateOf(false) }
    // The typed code is not cleared when the sheet closes, so reopening it shows the last digits
    // entered.
    val familyCode = remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize()) {
        AppNavBar("扫码加入家庭", onBack = onBack)
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
            // Before any answer (null) nothing is drawn. While a sheet or a request keeps the
            // state busy, the scanner gets no callback, so decoded frames are dropped.
            when (state.cameraGranted) {
                true -> CameraScanner(if (state.busy) null else onCode)
                false -> Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceS)) {
                    AppText("需要相机权限才能扫码", color = AppTheme.colors.textSecondary)
                    // Denial leaves the button, which asks again through the same launcher.
                    AppBlockButton("开启相机", { permission.launch(Manifest.permission.CAMERA) }, style = ButtonStyle.Outline)
                }
                null -> Unit
            }
        }
        Column(Modifier.padding(SizeTokens.spaceM), verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceS)) {
            AppText("将家庭二维码放入框内，或手动输入家庭编号", color = AppTheme.colors.textSecondary)
            AppBlockButton("手动输入家庭编号", { sheetVisible.value = true }, style = ButtonStyle.Outline)
        }
    }
    if (sheetVisible.value) {
        AppBottomSheet(onDismiss = { sheetVisible.value = false }, title = "输入家庭编号") {
            // Keeps only digits, at most 8; for example "1234-5678 9" becomes "12345678".
            AppTextField(
                familyCode.value, { familyCode.value = it.filter(Char::isDigit).take(8) },
                placeholder = "8 位家庭编号", keyboardType = KeyboardType.Number, testTag = "scan-screen.code.input",
            )
            with(ScanScreenSheetLambda(sheetVisible, onPeek, familyCode, state)) { content() }
        }
    }
    val peek = state.peek
    val family = peek?.family
    // Order matters: a joinable peek with a family comes first, then any other peek as "cannot
    // join", and an error only when there is no peek.
    when {
        // The join sheet cannot be dismissed while the join request is running.
        peek != null && peek.canJoin && family != null -> AppBottomSheet(onDismiss = onDismiss, title = "加入家庭", dismissEnabled = !state.joining) {
            with(JoinFamilyCardLambda(family, AppTheme.colors)) { content() }
            with(JoinFamilyConfirmSheetLambda(state.joining, onJoin, onDismiss)) { content() }
        }
        peek != null -> AppBottomSheet(onDismiss = onDismiss, title = "无法加入") {
            // Uses a fixed text when the peek carries no reason.
            AppText(peek.reasonMessage ?: "暂时加不进这个家庭", color = AppTheme.colors.textSecondary)
            with(KnownSheetLambda(onDismiss)) { content() }
        }
        state.error != null -> AppBottomSheet(onDismiss = onDismiss, title = "查看家庭失败") {
            AppText(state.error, color = AppTheme.colors.danger)
            with(JoinFamilySheetLambda(onRetry, onDismiss)) { content() }
        }
    }
}

/** The code in the field, as the sheet submits it. */
internal fun familyCodeOf(state: MutableState<String>): String = state.value

internal fun setSheetVisible(state: MutableState<Boolean>, visible: Boolean) {
    state.value = visible
}

/** The camera preview; each frame's QR text goes to [onCode] on the main thread while it is not null. */
@Composable
private fun CameraScanner(onCode: ((String) -> Unit)?) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // The analyzer is created once inside the effect, so it reads onCode through this holder to
    // reach the current callback, including null while busy.
    val latest by rememberUpdatedState(onCode)
    // Remembered so the same view keeps hosting the preview across recompositions.
    val previewView = remember { PreviewView(context) }
    // Keyed on the lifecycle owner: a new owner disposes the old binding and binds again.
    DisposableEffect(owner) {
        // Shared by the provider listener, each posted result and the unbind effect, so work that
        // arrives after disposal is skipped.
        val disposed = Ref.BooleanRef()
        // One analysis thread, so the single QRCodeReader decodes one frame at a time.
        val executor = Executors.newSingleThreadExecutor()
        val main = Handler(Looper.getMainLooper())
        val reader = QRCodeReader()
        val future = ProcessCameraProvider.getInstance(context)
        future.addListener({
            // The provider may become ready after the composable has left; binding is then
            // skipped.
            if (disposed.element) return@addListener
            val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
            // KEEP_ONLY_LATEST drops frames that arrive while one is still being decoded, instead
            // of queueing them.
            val analysis = ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
            analysis.setAnalyzer(executor) { image ->
                val text = image.use { decode(reader, it) }
                // Results are posted to the main thread and checked for disposal again, since the
                // post can run after onDispose.
                if (text != null) main.post { if (!disposed.element) latest?.invoke(text) }
            }
            // get() does not block here, because the listener runs only after the provider future
            // has completed.
            future.get().bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
        }, ContextCompat.getMainExecutor(context))
        val unbind = CameraUnbindEffect(disposed, future, this)
        val shutdown = ExecutorShutdownEffect(executor)
        // The camera is unbound first and the analysis thread shut down after it.
        onDispose {
            unbind.dispose()
            shutdown.dispose()
        }
    }
    AndroidView({ previewView }, Modifier.fillMaxWidth().height(320.dp))
}

/** The QR text in the frame's luminance (Y) plane, or null when it holds none. */
private fun decode(reader: QRCodeReader, image: ImageProxy): String? {
    // Plane 0 is the luminance plane of the analysis frames, which is all zxing needs.
    val plane = image.planes[0]
    val buffer = plane.buffer
    val bytes = ByteArray(buffer.remaining()).also { buffer.get(it) }
    // rowStride is used as the data width and the frame is cropped to image.width, so padding at
    // row ends is skipped; for example width 640 with rowStride 704 ignores 64 bytes per row.
    val source = PlanarYUVLuminanceSource(bytes, plane.rowStride, image.height, 0, 0, image.width, image.height, false)
    // Any decode exception, including finding no code, becomes null; the reader is reset after
    // each attempt so no state carries over to the next frame.
    return runCatching { reader.decode(BinaryBitmap(HybridBinarizer(source))).text }.getOrNull().also { reader.reset() }
}

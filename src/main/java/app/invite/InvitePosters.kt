/*
 * Builds and shares an invite poster. sharePoster turns the share URL into a QR bitmap through
 * qrCodeToBitmap, which checks and encodes it with encodeQrMatrix. It then draws text lines with
 * drawFittedText on a 900 by 1200 canvas, writes a PNG to the cache directory and offers it
 * through a FileProvider URI. Each drawFittedText call sets the shared Paint's textSize again
 * before drawing.
 */
package app.invite

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.core.content.FileProvider
import app.config.AppInfo
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream

fun qrCodeToBitmap(code: String): Bitmap {
    val matrix = encodeQrMatrix(code)
    // The encoder returns one cell per module, including the margin, so each cell is scaled to an
    // 8 by 8 block: a 21-module code plus 4 margin modules per side gives 29 modules, or 232
    // pixels.
    val source = BitMatrix(matrix.width * 8, matrix.height * 8).apply {
        for (y in 0 until matrix.height) {
            for (x in 0 until matrix.width) {
                if (matrix.get(x, y)) setRegion(x * 8, y * 8, 8, 8)
            }
        }
    }
    val pixels = IntArray(source.width * source.height) { index ->
        val x = index % source.width
        // Pixels are row-major, so in a 232-wide image index 233 maps to x 1, y 1.
        val y = index / source.width
        if (source.get(x, y)) Color.rgb(17, 20, 26) else Color.WHITE
    }
    return Bitmap.createBitmap(pixels, source.width, source.height, Bitmap.Config.ARGB_8888)
}

fun encodeQrMatrix(code: String): BitMatrix {
    // Any other URL fails require with an IllegalArgumentException before encoding.
    val uri = Uri.parse(code)
    // Only https links (http in debug builds) with a host and no user info are accepted
    require((uri.scheme == "https" || (AppInfo.isDebug && uri.scheme == "http")) && uri.host != null && uri.userInfo == null) {
        "邀请地址无效，请刷新后重试"
    }
    // Width and height of 0 ask for the smallest matrix, and the margin of 4 modules keeps a quiet
    // zone around the code.
    return QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 4, EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M))
}

@Throws(FileNotFoundException::class)
fun sharePoster(context: Context, code: String, siteName: String, shareUrl: String) {
    val qr = qrCodeToBitmap(shareUrl)
    val width = 900
    val height = 1200
    val poster = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    try {
        val canvas = Canvas(poster)
        canvas.drawColor(Color.rgb(255, 249, 237))

        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(17, 20, 26)
            textAlign = Paint.Align.CENTER
        }
        drawFittedText(paint, canvas, siteName, 110f, 38f)

        drawFittedText(paint, canvas, "把小收获，分享给朋友。", 220f, 48f)
        drawFittedText(paint, canvas, "朋友完成指定条件后，奖励逐步解锁。", 285f, 28f)

        canvas.drawBitmap(qr, (width - qr.width) / 2f, 360f, null)

        drawFittedText(paint, canvas, "我的邀请码", 790f, 30f)
        drawFittedText(paint, canvas, code, 865f, 64f)
        drawFittedText(paint, canvas, "扫码确认关联 / 下载 App", 945f, 28f)
        drawFittedText(paint, canvas, "登录后确认邀请关系，奖励以平台规则为准", 1005f, 26f)
        drawFittedText(paint, canvas, "奖励以平台实际规则为准", 1100f, 24f)

        val directory = File(context.cacheDir, "invite-posters").apply {
            if (!isDirectory && !mkdirs()) throw IllegalStateException("海报保存失败")
        }
        // The same invite code reuses and overwrites its file.
        val file = File(directory, "invite-$code.png")
        FileOutputStream(file).use { output ->
            if (!poster.compress(Bitmap.CompressFormat.PNG, 100, output)) throw IllegalStateException("海报生成失败")
        }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            // The ClipData, together with the read grant flag, lets the receiving app open the
            // URI.
            clipData = ClipData.newRawUri("邀请海报", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, "分享邀请海报"))
    } finally {
        qr.recycle()
        poster.recycle()
    }
}

// Draws centered text, shrinking it to fit within the maximum width
fun drawFittedText(paint: Paint, canvas: Canvas, text: String, y: Float, size: Float) {
    val maxWidth = 780f
    paint.textSize = size
    val width = paint.measureText(text)
    // Text measuring 1000 at size 64 scales by 0.78 to about 49.9.
    if (width > maxWidth) paint.textSize *= maxWidth / width
    // An x of 450 is half the poster width, and CENTER alignment centers each line there.
    canvas.drawText(text, 450f, y, paint)
}

/*
 * Builds a QR code for an invite link and shares it inside a generated poster image.
 * encodeInviteUrl validates the link and produces a minimal QR matrix, and createInviteQrCode
 * enlarges each module into an 8x8 pixel block. shareInvitePoster draws text and the QR code onto
 * a 900x1200 canvas and writes it as a PNG under the cache directory. It then opens the system
 * share sheet with read access granted, and recycles both bitmaps whether sharing succeeds or
 * fails.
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

import com.ad.app.R

import app.config.CurrencyUnit

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

import java.io.File
import java.io.FileNotFoundException

fun createInviteQrCode(code: String): Bitmap {
    val encoded = encodeInviteUrl(code)
    val scale = 8
    // Each module becomes an 8x8 block. A 29-module matrix (21 modules plus a 4-module margin on
    // each side) yields 232x232 pixels.
    val bitmap = BitMatrix(encoded.width * scale, encoded.height * scale)
    for (y in 0 until encoded.height) {
        for (x in 0 until encoded.width) {
            if (encoded.get(x, y)) {
                bitmap.setRegion(x * scale, y * scale, scale, scale)
            }
        }
    }
    // Fills pixels row by row: with width 232, index 233 maps to x 1, y 1.
    val pixels = IntArray(bitmap.width * bitmap.height) { index ->
        if (bitmap.get(index % bitmap.width, index / bitmap.width)) Color.rgb(17, 20, 26) else Color.WHITE
    }
    return Bitmap.createBitmap(pixels, bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
}

fun encodeInviteUrl(code: String): BitMatrix {
    val uri = Uri.parse(code)
    // 只接受带主机、不含用户信息的 https 地址；http 仅在配置允许时接受
    require((uri.scheme == "https" || CurrencyUnit.allowsHttp() && uri.scheme == "http") && uri.host != null && uri.userInfo == null) { "邀请地址无效，请刷新后重试" }
    // A requested size of 0x0 makes ZXing return the matrix at its natural size, with a 4-module
    // quiet zone and medium error correction.
    return QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 4, EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M))
}

@Throws(FileNotFoundException::class)
fun shareInvitePoster(context: Context, code: String, siteName: String, shareUrl: String) {
    val qr = createInviteQrCode(shareUrl)
    val poster = Bitmap.createBitmap(900, 1200, Bitmap.Config.ARGB_8888)
    try {
        val canvas = Canvas(poster)
        canvas.drawColor(Color.rgb(255, 249, 237))
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(17, 20, 26); textAlign = Paint.Align.CENTER }
        drawFittedText(paint, canvas, siteName, 110f, 38f)
        drawFittedText(paint, canvas, context.getString(R.string.c), 220f, 48f)
        drawFittedText(paint, canvas, context.getString(R.string.b), 285f, 28f)
        // Centered horizontally. A 232-pixel QR code spans y 360 to 592, above the label drawn at
        // 790.
        canvas.drawBitmap(qr, (900 - qr.width) / 2f, 360f, null)
        drawFittedText(paint, canvas, "我的邀请码", 790f, 30f)
        drawFittedText(paint, canvas, code, 865f, 64f)
        drawFittedText(paint, canvas, "扫码确认关联 / 下载 App", 945f, 28f)
        drawFittedText(paint, canvas, "登录后确认邀请关系，奖励以平台规则为准", 1005f, 26f)
        drawFittedText(paint, canvas, "奖励以平台实际规则为准", 1100f, 24f)
        // The folder is reused across shares. If it cannot be created, error() raises
        // IllegalStateException.
        val dir = File(context.cacheDir, "invite-posters").apply { if (!isDirectory && !mkdirs()) error("海报保存失败") }
        // The file is named by invite code, so sharing the same code again overwrites the earlier
        // file.
        val file = File(dir, "invite-$code.png")
        file.outputStream().use { stream ->
            check(poster.compress(Bitmap.CompressFormat.PNG, 100, stream)) { "海报生成失败" }
        }
        // The authority must belong to a FileProvider covering this cache subfolder, or
        // getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        // The ClipData and read grant let the receiving app open the content URI.
        context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply { type = "image/png"; putExtra(Intent.EXTRA_STREAM, uri); clipData = ClipData.newRawUri("邀请海报", uri); addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }, "分享邀请海报"))
    } finally {
        // Runs after the PNG is written, so recycling does not affect the shared file.
        qr.recycle()
        poster.recycle()
    }
}

// 文字过宽时按比例缩小字号，保证不超过 780 像素
private fun drawFittedText(paint: Paint, canvas: Canvas, text: String, y: Float, size: Float) {
    // Resets the size on every call because one paint is shared across all lines.
    paint.textSize = size
    val width = paint.measureText(text)
    // Example: text 1040 px wide at size 64 scales by 0.75 to size 48, making it 780 px wide.
    if (width > 780f) paint.textSize *= 780f / width
    // x 450 is the poster's horizontal center, and textAlign CENTER anchors the text there.
    canvas.drawText(text, 450f, y, paint)
}

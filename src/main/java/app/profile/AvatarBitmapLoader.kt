/*
 * Turns an image URI into square JPEG avatar bytes no larger than 256 pixels: decode with
 * subsampling, crop to a square, downscale, then compress at quality 80. Any stage may return its
 * input instead of a new bitmap, so loadAvatarBytes compares bitmaps by reference before
 * recycling. On any failure it frees what it holds and returns null. API 28 and up decode through
 * ImageDecoder, and older versions use BitmapFactory with EXIF rotation.
 */
package app.profile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream

internal object AvatarBitmapLoader {
    fun loadAvatarBytes(context: Context, uri: Uri): ByteArray? {
        // A failed decode returns before any bitmap needs freeing.
        val decoded = runCatching { decodeBitmap(context, uri) }.getOrNull() ?: return null
        val square = runCatching { cropToSquare(decoded) }.getOrNull()
        if (square == null) {
            decoded.recycle()
            return null
        }
        val scaled = runCatching { downscaleTo256(square) }.getOrNull()
        if (scaled == null) {
            // square may be decoded itself, so it is freed only when the crop made a new bitmap.
            recycleUnlessUsed(square, decoded)
            decoded.recycle()
            return null
        }
        return try {
            compressToJpeg(scaled)
        } finally {
            // Bitmaps are freed from newest to oldest, and each call skips bitmaps that later
            // stages share, so a bitmap passed through unchanged is recycled once, by the last
            // line.
            recycleUnlessUsed(scaled, square, decoded)
            recycleUnlessUsed(square, decoded)
            decoded.recycle()
        }
    }

    fun cropToSquare(bitmap: Bitmap): Bitmap {
        val (x, y) = SampleSizer.cropOffset(
            sourceWidth = bitmap.width,
            sourceHeight = bitmap.height,
        )
        val side = minOf(bitmap.width, bitmap.height)
        // A square source with zero offsets is returned as is, while a 400x300 one becomes a
        // 300x300 cut at the SampleSizer offsets.
        if (x == 0 && y == 0 && side == bitmap.width && side == bitmap.height) {
            return bitmap
        }
        return Bitmap.createBitmap(bitmap, x, y, side, side)
    }

    fun decodeBitmap(context: Context, uri: Uri): Bitmap? {
        return if (Build.VERSION.SDK_INT >= 28) {
            decodeBitmapApi28(context, uri)
        } else {
            decodeBitmapLegacy(context, uri)
        }
    }

    @RequiresApi(Build.VERSION_CODES.P)
    fun decodeBitmapApi28(context: Context, uri: Uri): Bitmap {
        val source = ImageDecoder.createSource(context.contentResolver, uri)
        return ImageDecoder.decodeBitmap(
            source,
            ImageDecoder.OnHeaderDecodedListener { decoder, info, _: ImageDecoder.Source ->
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                decoder.setTargetSampleSize(SampleSizer.sampleSize(info.size.width, info.size.height))
            },
        )
    }

    fun decodeBitmapLegacy(context: Context, uri: Uri): Bitmap? {
        val bounds = BitmapFactory.Options().apply {
            // The header-only pass learns the size without holding pixels, and nonpositive sizes
            // mean nothing could be decoded.
            inJustDecodeBounds = true
        }
        context.contentResolver.openInputStream(uri)?.use { stream ->
            BitmapFactory.decodeStream(stream, null, bounds)
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        val options = BitmapFactory.Options().apply {
            inSampleSize = SampleSizer.sampleSize(
                sourceWidth = bounds.outWidth,
                sourceHeight = bounds.outHeight,
            )
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        // A fresh stream is opened because the bounds pass consumed the first.
        val decoded = context.contentResolver.openInputStream(uri)?.use { stream ->
            BitmapFactory.decodeStream(stream, null, options)
        } ?: return null
        // Any EXIF or rotation error keeps the unrotated decode.
        return runCatching { applyExifRotation(context, uri, decoded) }.getOrDefault(decoded)
    }

    fun applyExifRotation(context: Context, uri: Uri, bitmap: Bitmap): Bitmap {
        val degrees = context.contentResolver.openInputStream(uri)?.use { stream ->
            when (ExifInterface(stream).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )) {
                // Mirrored orientations and a missing tag fall to 0, which leaves the bitmap
                // untouched.
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        } ?: 0f
        if (degrees == 0f) return bitmap

        val matrix = Matrix().apply {
            postRotate(degrees)
        }
        val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        // createBitmap can return its source, so the input is freed only when a new bitmap was
        // made.
        if (rotated !== bitmap) bitmap.recycle()
        return rotated
    }

    fun downscaleTo256(bitmap: Bitmap): Bitmap {
        if (bitmap.width <= 256 && bitmap.height <= 256) return bitmap
        // Input is square here, so 256x256 keeps its proportions: 1024x1024 shrinks, while 200x200
        // stays as it is.
        return Bitmap.createScaledBitmap(bitmap, 256, 256, true)
    }

    fun compressToJpeg(bitmap: Bitmap): ByteArray? {
        val output = ByteArrayOutputStream()
        return if (bitmap.compress(Bitmap.CompressFormat.JPEG, 80, output)) {
            output.toByteArray()
        } else {
            null
        }
    }

    fun recycleUnlessUsed(bitmap: Bitmap, vararg liveBitmaps: Bitmap) {
        // Reference identity decides sharing, and a bitmap that is already recycled is skipped.
        if (bitmap.isRecycled || liveBitmaps.any { bitmap === it }) return
        bitmap.recycle()
    }
}

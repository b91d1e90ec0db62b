/*
 * Provides one shared slot that Coil shows while a QR image loads, filling the area and centering
 * a text.
 */
package app.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

/** 客服二维码图片的加载中占位 slot，单例复用。 */
object CustomerSupportSingletons {
    val qrLoading: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // No style is passed here, unlike the cover-image captions.
            AppText("二维码加载中…")
        }
    }
}

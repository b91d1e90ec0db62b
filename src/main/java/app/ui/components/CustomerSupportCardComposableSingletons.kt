/*
 * Holds one fixed composable lambda used as the loading placeholder for a QR-code image: a
 * centered "二维码加载中…" label filling the available space, in default text style.
 */
package app.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

// 二维码图片加载中时显示的占位内容
internal object CustomerSupportCardComposableSingletons {
    /**
     * Ignores its argument, so every loading call shows the same label.
     */
    val loadingContent: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(text = "二维码加载中…")
        }
    }
}

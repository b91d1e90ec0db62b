/*
 * Supplies shared Coil subcompose slots for a cover image: each fills the image area and centers
 * one caption-styled text, and as object vals every caller reuses the same lambda.
 */
package app.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.ui.theme.AppTheme
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

/** 策展卡封面图的加载中 / 加载失败占位 slot，单例复用。 */
object CurationSingletons {
    /**
     * Gets the Loading state but ignores it, so the text never changes.
     */
    val loading: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            AppText("加载中", style = AppTheme.typography.caption)
        }
    }
    /**
     * Also ignores the Error state, so every failure shows one fixed text.
     */
    val error: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit = {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            AppText("暂无封面", style = AppTheme.typography.caption)
        }
    }
}

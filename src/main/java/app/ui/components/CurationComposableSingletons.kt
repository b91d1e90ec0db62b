/*
 * Holds two fixed composable lambdas used as cover-image placeholders: a centered "加载中" label
 * while loading and a centered "暂无封面" label when there is no cover. Both fill the available space
 * and use the theme's placeholder typography, and storing them as object fields lets every caller
 * share one instance.
 */
package app.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.ui.theme.AppTheme
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

// 封面图加载中与无封面时显示的占位内容
internal object CurationComposableSingletons {
    val loadingContent: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(text = "加载中", style = AppTheme.typography.placeholder)
        }
    }

    /**
     * The lambda's argument is unused, so every no-cover case shows the same label.
     */
    val errorContent: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit = {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(text = "暂无封面", style = AppTheme.typography.placeholder)
        }
    }
}

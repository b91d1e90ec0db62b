/*
 * Chooses the asset area view from state. When the wallet has not loaded, it shows an error with
 * retry; otherwise it shows the assets card, plus a retry link below it whenever cachedPhone is
 * set.
 */
package app.mine

import androidx.compose.runtime.Composable
import app.ui.components.EmptyState2

/**
 * 资产区当前视图：error / card / 失败提示重试链接。其中 error 单独渲染。
 */
class MineAssetStatusContent(
    private val state: MineState,
    private val onRetry: () -> Unit,
    private val onAssetClick: () -> Unit,
    private val onAssetAction: () -> Unit,
) {
    @Composable
    fun Content() {
        if (!state.walletLoaded) {
            EmptyState2.errorNotice(
                message = state.walletError ?: "资产加载失败",
                onClick = onRetry,
            )
        } else {
            renderMineAssetsCard(
                state = state,
                onMoneyClick = onAssetClick,
                onMoneyAction = onAssetAction,
            )
        }
        if (state.walletLoaded && state.walletError != null) {
            EmptyState2.errorNotice(message = state.walletError, onClick = onRetry)
        }
    }
}

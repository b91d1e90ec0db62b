package app.mine

import androidx.compose.ui.graphics.vector.ImageVector
import app.model.BlockKind

/**
 * 「我」页菜单项；feature 为可选的功能标记。
 */
data class MineMenu(
    val label: String,
    val icon: ImageVector,
    val action: () -> Unit,
    val feature: BlockKind? = null,
)

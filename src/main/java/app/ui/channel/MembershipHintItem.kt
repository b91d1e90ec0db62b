/*
 * Draws a full-width hint card with only its bottom corners rounded by bottomCornerRadius, showing
 * one of two caption texts chosen by canPromote.
 */
package app.ui.channel

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import app.ui.components.AppText
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens

// 成员提示文案（可晋升时提示管理操作，否则提示团长无晋升权限）。
internal class MembershipHintItem(
    private val bottomCornerRadius: Dp,
    private val canPromote: Boolean
) {
    @Composable
    fun renderItem(item: LazyItemScope) {
        val rootModifier = Modifier.fillMaxWidth()
        // background comes before padding, so the surface colour and rounded shape cover the
        // padded area, and spaceS only insets the text; the top corners stay square.
        val cardModifier = rootModifier
            .background(
                AppTheme.colors.surface,
                androidx.compose.foundation.shape.RoundedCornerShape(
                    bottomStart = bottomCornerRadius, bottomEnd = bottomCornerRadius
                )
            )
            .padding(SizeTokens.spaceS)
        // When canPromote is true, the text points to earnings and management actions; otherwise
        // it says the leader has no promotion right.
        val hintText = if (canPromote) "点击成员查看收益与管理操作" else "点击成员查看收益 · 团长无晋升权限"
        Column(modifier = cardModifier) {
            AppText(
                text = hintText,
                color = AppTheme.colors.secondary,
                style = AppTheme.type.caption
            )
        }
    }
}

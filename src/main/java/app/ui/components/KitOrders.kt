/*
 * Kit pieces the shop's order pages name: the loading placeholder (AppLoadingBlock), the effect
 * that runs when the screen shows (OnResumeEffect), a list key from an id and its index, and the
 * empty state under the screens' parameter names (name is the title, title the action's label).
 */
package app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

@Composable
fun LoadingPlaceholder(icon: ImageVector, modifier: Modifier = Modifier) {
    AppLoadingBlock(modifier)
}

@Composable
fun OnScreenVisible(onVisible: () -> Unit) {
    OnResumeEffect(onVisible)
}

fun listItemKey(id: String, index: Int): String = "$id#$index"

@Composable
fun EmptyState(
    message: String,
    name: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    title: String? = null,
    onClick: (() -> Unit)? = null,
) {
    EmptyState(title = name, modifier = modifier, message = message, icon = icon, actionLabel = title, onAction = onClick)
}

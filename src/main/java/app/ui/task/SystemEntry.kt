package app.ui.task

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Equality compares onClick by reference, since lambdas have no structural equality.
 */
internal data class SystemEntry(
    val icon: ImageVector,
    val title: String,
    val subtitle: String,
    val action: String,
    val onClick: () -> Unit,
)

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
) {
    // The hall's shortcut reads the subtitle and the action under these names.
    val description: String get() = subtitle
    val status: String get() = action
}

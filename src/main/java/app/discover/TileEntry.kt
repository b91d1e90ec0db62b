/*
 * Holds a tile's label and vector icon together with its click handler.
 */
package app.discover

import androidx.compose.ui.graphics.vector.ImageVector

data class TileEntry(val label: String, val icon: ImageVector, val onClick: () -> Unit)

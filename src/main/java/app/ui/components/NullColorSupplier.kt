/*
 * Supplies the null default color for the LocalIconColor composition local.
 */
package app.ui.components

import androidx.compose.ui.graphics.Color

internal object NullColorSupplier : () -> Color? { override fun invoke(): Color? = null }

/*
 * Holds two empty RowScope slots for navigation items; selected and unselected both draw nothing.
 */
package app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** 导航栏使用的空 RowScope 内容 slot，单例复用。 */
object NavBarSingletons {
    val itemUnselected: @Composable RowScope.() -> Unit = {}

    val itemSelected: @Composable RowScope.() -> Unit = {}
}

/*
 * Renders the mine block inside a lazy list. It wraps MineSectionsContent in a HomeSection titled
 * from the current labels, and passes the user, the state, the colors and all sixteen click
 * callbacks straight through.
 */
package app.ui.mine

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.config.LocalAppLabels
import app.model.AppMe
import app.theme.AppColors
import app.ui.home.HomeSection

@Composable
fun LazyItemScope.MineItemContent(
    appMe: AppMe?, mineState: MineState, colors: AppColors,
    onAction1: () -> Unit,
    onAction2: () -> Unit,
    onAction3: () -> Unit,
    onAction4: () -> Unit,
    onAction5: () -> Unit,
    onAction6: () -> Unit,
    onAction7: () -> Unit,
    onAction8: () -> Unit,
    onAction9: () -> Unit,
    onAction10: () -> Unit,
    onAction11: () -> Unit,
    onAction12: () -> Unit,
    onAction13: () -> Unit,
    onAction14: () -> Unit,
    onAction15: () -> Unit,
    onAction16: () -> Unit,
) {
    // The labels come from the composition local, so the title shows whatever LocalAppLabels
    // provides above this item in the tree.
    val labels = LocalAppLabels.current
    HomeSection(
        title = labels.text("mine"),
    ) {
        // The arguments are positional, and colors sits between onAction11 and onAction12, so any
        // change to MineSectionsContent's parameter order must be matched here.
        MineSectionsContent(
            appMe,
            mineState,
            onAction1,
            onAction2,
            onAction3,
            onAction4,
            onAction5,
            onAction6,
            onAction7,
            onAction8,
            onAction9,
            onAction10,
            onAction11,
            colors,
            onAction12,
            onAction13,
            onAction14,
            onAction15,
            onAction16
        )
    }
}

/*
 * Renders a CustomerSupportCard from the support info in MineState's me.
 */
package app.ui.mine

import androidx.compose.runtime.Composable
import app.ui.components.CustomerSupportCard

class MineBadgeText(
    private val state: MineState,
) {

    @Composable
    fun render() {
        CustomerSupportCard(
            state.me.supportInfo
        )
    }
}

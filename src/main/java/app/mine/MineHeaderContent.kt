/*
 * Hands the support directory to the cards unfiltered. onSelect receives whatever String the cards
 * emit.
 */
package app.mine

import androidx.compose.runtime.Composable
import app.ui.components.CustomerServiceCards

/**
 * 客服入口区：由 CustomerServiceCards 展示 state.supportDirectory，选择结果交给 onSelect。
 */
class MineHeaderContent(
    private val state: MineState,
    private val onSelect: (String) -> Unit,
) {
    @Composable
    fun Content() {
        CustomerServiceCards(directory = state.supportDirectory, onContacts = onSelect)
    }
}

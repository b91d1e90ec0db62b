/*
 * Holds one shared lazy-list item lambda that renders a TaskRow with the Record icon.
 */
package app.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.ui.components.IconSet
import app.ui.components.TaskRow

internal object WalletTxSingletons {
    val item: @Composable LazyItemScope.() -> Unit = { TaskRow(IconSet.Record) }
}

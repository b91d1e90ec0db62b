/*
 * Keeps one composable list-item lambda in a singleton object, so every caller reuses the same
 * instance.
 */
package app.invite

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.ui.components.NoticeBar

// Lambda composable cached — signature matches LazyItemScope.() -> Unit.
internal object ComposableSingletons {
    /**
     * Reads no item data and always renders the same fixed notice text.
     */
    val itemLambda: @Composable LazyItemScope.() -> Unit = {
        NoticeBar("待解锁不计入可用余额。解锁与实际入账分别核验，到账金额以流水为准。")
    }
}

/*
 * Every show or increment bumps count, so a delayed dismissal carrying an older count does
 * nothing.
 */
package app.ui.components

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

/**
 * Notify 的页面局部状态：当前消息、是否可见，以及每次触发时递增的计数。
 */
class NotifyState {
    var message: String? by mutableStateOf(null)
    var isVisible: Boolean by mutableStateOf(false)
    var count: Int by mutableIntStateOf(0)

    val currentCount: Int
        get() = count

    fun show(message: String) {
        isVisible = false
        this.message = message
        count++
    }

    fun showMessage(message: String) = show(message)

    fun increment() {
        message = null
        count++
    }

    fun dismissIfCount(expectedCount: Int) {
        // Example: show sets count 3 and a timer holds 3; a later show makes it 4, so that timer
        // keeps the new message.
        if (count == expectedCount) message = null
    }
}

/*
 * Shows an error notice whose message is the given label and whose retry action calls onRetry;
 * invoke forwards to renderButton.
 */
package app.invite

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.ui.components.ErrorRetry

class RetryButtonContent(
    private val onRetry: () -> Unit,
    private val label: String
) {

    @Composable
    fun renderButton(scope: LazyItemScope) {
        ErrorRetry(onRetry, message = label)
    }

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        renderButton(scope)
    }
}

/*
 * Renders a single quiet dismiss button inside a column scope and passes each tap straight to the
 * onClick callback given at construction.
 */
package app.checkin

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.ui.components.AppButton
import app.ui.components.ButtonStyle

class SignInRulesSheetContent(private val onClick: () -> Unit) {
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        AppButton(
            text = "知道了",
            onClick = onClick,
            style = ButtonStyle.Quiet,
        )
    }
}

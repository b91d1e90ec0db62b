/*
 * Renders a text input showing the settings state's first item value and passes changes to
 * onValueChange.
 */
package app.ui.settings

import androidx.compose.runtime.Composable
import app.ui.components.TextInputField

@Composable
internal fun SettingsItemFirst(
  settings: SettingsUiState,
  onValueChange: (String) -> Unit,
) {
  TextInputField(
    value = settings.firstItemValue(),
    onValueChange = onValueChange,
    retainLatestInput = false,
  )
}

/*
 * Renders a text input showing the settings state's second item value and passes changes to
 * onValueChange.
 */
package app.ui.settings

import androidx.compose.runtime.Composable
import app.ui.components.TextInputField

@Composable
internal fun SettingsItemSecond(
  settings: SettingsUiState,
  onValueChange: (String) -> Unit,
) {
  TextInputField(
    value = settings.secondItemValue(),
    onValueChange = onValueChange,
    retainLatestInput = false,
  )
}

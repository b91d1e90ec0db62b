/*
 * Renders a text input showing the settings state's third item value and passes changes to
 * onValueChange.
 */
package app.ui.settings

import androidx.compose.runtime.Composable
import app.ui.components.TextInputField

@Composable
internal fun SettingsItemThird(
  settings: SettingsUiState,
  onValueChange: (String) -> Unit,
) {
  TextInputField(
    value = settings.thirdItemValue(),
    onValueChange = onValueChange,
    retainLatestInput = false,
  )
}

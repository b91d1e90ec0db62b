/*
 * Confirms a complete pick: once the shared selection holds three codes, it resolves each code to
 * its name, passes the names to onSelected and closes the sheet.
 */
package app.ui.shop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.ui.components.ActionButton
import org.json.JSONObject

@Composable
internal fun RegionConfirmContent(
  regionData: MutableState<JSONObject?>,
  regionListState: MutableState<List<String>>,
  openState: MutableState<Boolean>,
  onSelected: (List<String>) -> Unit
) {
  ActionButton(
    text = "确认地区",
    enabled = regionListState.value.size == 3,
    onClick = {
      onSelected((0..2).map { level -> regionName(level, regionListState.value, regionData) })
      openState.value = false
    }
  )
}

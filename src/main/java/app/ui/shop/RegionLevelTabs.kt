/*
 * Draws one tab per level, province, city and county. Each tab shows the chosen name or a prompt
 * for that level, and the current step is highlighted. Tapping a tab moves the sheet's list to
 * that level.
 */
package app.ui.shop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import app.ui.components.ButtonSize
import app.ui.components.ButtonVariant
import app.ui.components.ActionButton
import org.json.JSONObject

@Composable
internal fun RowScope.RegionLevelTabs(
  regionData: MutableState<JSONObject?>,
  regionListState: MutableState<List<String>>,
  stepState: MutableIntState
) {
  // A tab is enabled up to one level past the deepest pick. With one code chosen, tabs 0 and 1 are
  // enabled and tab 2 stays disabled.
  repeat(3) { index ->
    val name = regionName(index, regionListState.value, regionData)
    ActionButton(
      text = name.ifBlank { listOf("请选择省份", "请选择城市", "请选择区县")[index] },
      onClick = { stepState.intValue = index },
      modifier = Modifier.weight(1f),
      variant = if (stepState.intValue == index) ButtonVariant.Primary else ButtonVariant.Outline,
      size = ButtonSize.Xs,
      enabled = index <= regionListState.value.size,
      testTag = "shop-region-field.load.button"
    )
  }
}

/*
 * Shows a retry button after a failed load. Tapping it reruns loadRegions with the same loader,
 * scope and state holders, so loading starts again, the error is cleared and the field's names are
 * matched from scratch.
 */
package app.ui.shop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.ui.components.ActionButton
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import app.startup.LoadResult

@Composable
internal fun RegionRetryContent(
  errorState: MutableState<String?>,
  regionDataState: MutableState<JSONObject?>,
  loadingState: MutableState<Boolean>,
  regionList: List<String>,
  regionListState: MutableState<List<String>>,
  stepState: MutableIntState,
  loader: (suspend () -> LoadResult<JSONObject>)?,
  scope: CoroutineScope
) {
  // Matching starts from regionList, the names from the field value, not from the current
  // selection, so any partial pick is replaced when the retry succeeds.
  ActionButton(text = "重新加载", onClick = {
    loadRegions(
      regionList = regionList,
      regionListState = regionListState,
      regionDataState = regionDataState,
      loadingState = loadingState,
      errorState = errorState,
      stepState = stepState,
      loader = loader,
      scope = scope
    )
  })
}

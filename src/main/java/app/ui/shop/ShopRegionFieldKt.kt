/*
 * Shows a read-only field with the current region names and, on tap, a bottom sheet for picking
 * province, city and county. Each tap launches loadRegions, which fetches the region tables and
 * matches the given names to codes in selected; step picks the level being listed. The sheet shows
 * loading text, an error with retry, or the picker, in that order of priority. onSelected is
 * called only by the confirm button, so dismissing the sheet leaves the caller's value unchanged.
 */
package app.ui.shop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ui.components.ActionButton
import app.ui.components.AppBottomSheet
import app.ui.components.AppButtonRow
import app.ui.components.AppSheetActions
import app.ui.components.AppText
import app.ui.components.ButtonVariant
import app.ui.components.TextInputField
import app.net.ErrorMessages
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import app.startup.LoadResult
import app.theme.AppDimens
import app.ui.theme.AppTheme

/** 省 / 市 / 区三级地区选择字段；value 与 onSelected 都是各级地区名称。 */
@Composable
fun ShopRegionField(
  value: List<String>,
  enabled: Boolean,
  loader: (suspend () -> LoadResult<JSONObject>)? = null,
  onSelected: (List<String>) -> Unit
) {
  val scope = rememberCoroutineScope()
  val open = remember { mutableStateOf(false) }
  val regionData = remember { mutableStateOf<JSONObject?>(null) }
  val isLoading = remember { mutableStateOf(false) }
  val loadError = remember { mutableStateOf<String?>(null) }
  // Holds region codes, not names, in level order; its size, 0 to 3, is the number of levels
  // chosen.
  val selected = remember { mutableStateOf<List<String>>(emptyList()) }
  val step = remember { mutableIntStateOf(0) }
  val regionList = value
  // Only non-blank names are joined, so names "A", "B", "" display as "A / B".
  TextInputField(
    value = value.filter { it.isNotBlank() }.joinToString(" / "),
    onClick = {
      open.value = true
      loadRegions(
        regionList = regionList,
        regionListState = selected,
        regionDataState = regionData,
        loadingState = isLoading,
        errorState = loadError,
        stepState = step,
        loader = loader,
        scope = scope
      )
    },
    placeholder = "请选择省 / 市 / 区",
    label = "所在地区",
    enabled = enabled,
    testTag = "shop-region-field.load.input"
  )
  if (open.value) {
    AppBottomSheet(
      title = "选择所在地区",
      onDismissRequest = { open.value = false },
      scrollable = false,
      testTag = "shop-region-field.load.sheet"
    ) {
      when {
        isLoading.value -> AppText(
          text = "正在加载地区…",
          color = AppTheme.colors.textMuted,
          style = AppTheme.typography.body
        )
        loadError.value != null -> {
          AppText(
            text = loadError.value.orEmpty(),
            color = AppTheme.colors.danger,
            style = AppTheme.typography.body
          )
          AppSheetActions {
            RegionRetryContent(
              errorState = loadError,
              regionDataState = regionData,
              loadingState = isLoading,
              regionList = regionList,
              regionListState = selected,
              stepState = step,
              loader = loader,
              scope = scope
            )
          }
        }
        else -> {
          AppButtonRow {
            RegionLevelTabs(
              regionData = regionData,
              regionListState = selected,
              stepState = step
            )
          }
          // Uses the table for the current step, or an empty object when the data or table is
          // absent, so no options show. At step 2 with city code 440100 chosen, only codes
          // starting with 4401 are kept. Codes are sorted as strings.
          val levelData = regionData.value
            ?.optJSONObject(arrayOf("province_list", "city_list", "county_list")[step.intValue])
            ?: JSONObject()
          // 市级编码以省级编码前 2 位开头，区县编码以市级编码前 4 位开头
          val regionIds = levelData.keys().asSequence()
            .filter { regionId ->
              step.intValue == 0 ||
                selected.value.getOrNull(step.intValue - 1)
                  ?.let { parent -> regionId.startsWith(parent.take(if (step.intValue == 1) 2 else 4)) } == true
            }
            .sorted()
            .toList()
          Spacer(Modifier.height(AppDimens.sectionSpacing))
          // The option list grows to at most 280dp and then scrolls; fill = false lets it stay
          // shorter when there are few options.
          Column(
            modifier = Modifier
              .fillMaxWidth()
              .weight(1f, fill = false)
              .heightIn(max = 280.dp)
              .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(AppDimens.itemSpacing)
          ) {
            // The code already chosen at this level gets a check mark. A tap keeps the levels
            // above, replaces this level, drops deeper levels and advances the step. For example,
            // picking a province at step 0 with three codes chosen leaves one code and step 1.
            regionIds.forEach { regionId ->
              ActionButton(
                text = levelData.optString(regionId) + if (selected.value.getOrNull(step.intValue) == regionId) " ✓" else "",
                onClick = {
                  selected.value = selected.value.take(step.intValue) + regionId
                  step.intValue = minOf(step.intValue + 1, 2)
                },
                variant = ButtonVariant.Outline
              )
            }
          }
          // Resolves the chosen codes to names and skips levels that don't resolve.
          val summary = (0..2).map { level -> regionName(level, selected.value, regionData) }
            .filter { it.isNotBlank() }
            .joinToString(" / ")
          if (summary.isNotBlank()) {
            Spacer(Modifier.height(AppDimens.sectionSpacing))
            AppText(
              text = summary,
              color = AppTheme.colors.textMuted,
              style = AppTheme.typography.caption
            )
          }
          // Shown when the field had a region but the selection is incomplete. Confirming needs
          // three codes, so cancelling keeps the old value.
          if (regionList.any { it.isNotBlank() } && selected.value.size != 3) {
            Spacer(Modifier.height(AppDimens.itemSpacing))
            AppText(
              text = "原地区未完整匹配，请重新选择；取消将保留原地址。",
              color = AppTheme.colors.textMuted,
              style = AppTheme.typography.caption
            )
          }
          AppSheetActions {
            RegionConfirmContent(
              regionData = regionData,
              regionListState = selected,
              openState = open,
              onSelected = onSelected
            )
          }
        }
      }
    }
  }
}

/**
 * Level must be 0 to 2. The function returns "" when there is no code at that level, the data
 * isn't loaded, or the code is missing from its table.
 */
internal fun regionName(level: Int, regionList: List<String>, regionData: MutableState<JSONObject?>): String {
  val current = regionList.getOrNull(level) ?: return ""
  val key = arrayOf("province_list", "city_list", "county_list")[level]
  return regionData.value?.optJSONObject(key)?.optString(current).orEmpty()
}

/** 加载地区数据，并按名称把 regionList 逐级匹配成地区编码。 */
internal fun loadRegions(
  regionList: List<String>,
  regionListState: MutableState<List<String>>,
  regionDataState: MutableState<JSONObject?>,
  loadingState: MutableState<Boolean>,
  errorState: MutableState<String?>,
  stepState: MutableIntState,
  loader: (suspend () -> LoadResult<JSONObject>)?,
  scope: CoroutineScope
) {
  // These flags are set before the launch so the sheet shows loading at once and hides any
  // previous error.
  loadingState.value = true
  errorState.value = null
  scope.launch {
    if (loader == null) {
      loadingState.value = false
      errorState.value = "地区数据暂不可用，请稍后重试"
      return@launch
    }
    when (val result = loader()) {
      is LoadResult.Success -> {
        regionDataState.value = result.value
        val found = mutableListOf<String>()
        for (level in 0 until 3) {
          val key = arrayOf("province_list", "city_list", "county_list")[level]
          val levelData = result.value.optJSONObject(key) ?: JSONObject()
          // Takes the first code whose name equals the given name and, below the province level,
          // that starts with the parent's prefix. found.last() always has a value here, because a
          // level above 0 is reached only after the previous level added a code.
          val id = levelData.keys().asSequence().firstOrNull { value ->
            levelData.optString(value) == regionList.getOrNull(level) &&
              (level == 0 || value.startsWith(found.last().take(if (level == 1) 2 else 4)))
          } ?: break
          found += id
        }
        // If the province and city match but the county doesn't, found holds two codes and step
        // becomes 2, so the sheet opens on the county list. An empty value gives no codes and step
        // 0.
        regionListState.value = found
        stepState.intValue = minOf(found.size, 2)
      }
      is LoadResult.Failure -> errorState.value = ErrorMessages.format(result.error)
    }
    // Loading is cleared after either outcome; on failure the error stays set, so the sheet shows
    // the retry branch.
    loadingState.value = false
  }
}

/*
 * Lays out the menu area in one column and renders either brand-defined groups or a single
 * section. The column spacing comes from the reader, with the brand page config as fallback.
 */
package app.mine

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import app.model.JsonReader
import app.model.BrandStyle
import app.model.headerPage
import app.ui.LocalBrandStyle

/**
 * 菜单区渲染：
 *   - reader.readStringOrEmpty("menu_mode") == "grouped" → 按 LocalBrandStyle.mineEntryGroups 分组渲染，
 *     第一组会拼接 leadingMenus
 *   - 否则整体用 menu_title + mode 渲染一组
 */
class MineMenuGroupsContent(
    private val reader: JsonReader,
    private val menus: List<MineMenu>,
    private val leadingMenus: List<MineMenu>,
    private val menuById: Map<String, MineMenu>,
) {
    @Composable
    fun Content() {
        val brandStyle = LocalBrandStyle.current ?: BrandStyle.DEFAULT
        // The reader's item_gap wins. If that key is missing and the brand headerPage item_gap is
        // 12, items are spaced 12.dp apart.
        val itemSpacing = reader
            .readIntOrDefault("item_gap", brandStyle.headerPage.readInt("item_gap"))
            .dp
        Column(
            verticalArrangement = Arrangement.spacedBy(itemSpacing),
            horizontalAlignment = Alignment.Start,
        ) {
            if (reader.readStringOrEmpty("menu_mode") == "grouped") {
                brandStyle.getMineEntryGroups()
                    .forEachIndexed { index, (title, mode, entries) ->
                        val groupMenus = reader.readStringList("entries")
                            .let { groupEntries ->
                                if (mode == "list") entries.filter { it in groupEntries }
                                else groupEntries.filter { it in entries }
                            }
                            .mapNotNull(menuById::get)
                            .filter(menus::contains)
                            .let { if (index == 0) leadingMenus + it else it }
                        if (groupMenus.isNotEmpty()) {
                            title.renderMineMenuSection(groupMenus, mode, itemSpacing)
                        }
                    }
            } else {
                reader.readStringOrEmpty("menu_title")
                    .renderMineMenuSection(menus, reader.readStringOrEmpty("menu_mode"), itemSpacing)
            }
        }
    }
}

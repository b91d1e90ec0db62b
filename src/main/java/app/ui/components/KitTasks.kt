/*
 * Kit pieces the task hall names that exist under no other name: the type tabs over the filter
 * row, the money entry strip, the list key of a task at its position, and the amount and time
 * range texts of a card.
 */
package app.ui.components

import androidx.compose.runtime.Composable
import app.model.CouponCategory
import app.util.DateFormatter

/**
 * The task types as filter pills after a fixed "全部" pill, which selects the empty key. The marked
 * pill is the hall's selected type (none or an unknown key marks "全部").
 */
@Composable
fun TaskTypeTabs(types: List<CouponCategory>, selected: String?, onSelect: (String) -> Unit) {
    FilterRow(
        options = listOf("全部") + types.map { it.label },
        selectedIndex = types.indexOfFirst { it.key == selected } + 1,
        onSelect = { index -> onSelect(if (index == 0) "" else types[index - 1].key) },
    )
}

/** The hall's entry to the gift vouchers, drawn as the kit's notice strip. */
@Composable
fun EntryCard(onClick: () -> Unit) {
    NoticeStrip(title = "我的礼品券", description = null, icon = AppIcons.Gift, onClick = onClick)
}

/** A list key that stays unique when the same id shows at two positions. */
fun indexedKey(id: String, index: Int): String = "$id#$index"

fun formatAmount(value: Int): String = formatPlain(value)

/** "start – end" of two server times; a missing end gives the start only. */
fun formatTimeRange(start: String?, end: String?): String =
    listOfNotNull(start, end).joinToString(" – ") { DateFormatter.format(it) }

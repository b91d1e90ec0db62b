/*
 * Renders one member as an editable, divided row and calls onSelect with that member when the row
 * is clicked.
 */
package app.ui.family

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.model.FamilyMemberRow

/** 成员列表块 → familyMemberRowItem。 */
internal class MemberListSection(private val member: FamilyMemberRow, private val onSelect: (FamilyMemberRow) -> Unit) {
    @Composable
    fun ColumnScope.renderMemberList() {
        // The lambda is remembered against onSelect and member, so the same onClick is reused
        // until either one changes.
        val onClick = remember(onSelect, member) { { onSelect(member) } }
        familyMemberRowItem(member, editable = true, divider = true, onClick = onClick)
    }
}

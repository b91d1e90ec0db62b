/*
 * Renders one fund's member toggle as an editable row with a divider.
 */
package app.ui.family

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.model.FamilyFundRow

/** 列表块 → showFamilyMemberToggle。 */
internal class FamilyListSection(private val fund: FamilyFundRow) {
    @Composable
    fun ColumnScope.renderFamilyList() {
        showFamilyMemberToggle(fund, editable = true, divider = true)
    }
}

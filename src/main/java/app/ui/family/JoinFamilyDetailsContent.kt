/*
 * Shows the looked-up family's name, number and size, plus a join button when joining is allowed.
 */
package app.ui.family

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.model.FamilyPeek
import app.ui.components.AppBlockButton
import app.ui.components.InfoRow as infoRow

/** 家庭详情信息行 + 可加入时的确认按钮。 */
internal class JoinFamilyDetailsContent(
    private val peek: FamilyPeek,
    private val onJoin: () -> Unit,
    private val busy: Boolean,
) {
    @Composable
    fun ColumnScope.renderJoinFamilyDetails() {
        val family = peek.family
        if (family != null) {
            infoRow("家庭", family.name)
            infoRow("编号", family.familyNo)
            // A positive maxSize gives "count/max", such as 3/5. A zero or negative maxSize is
            // treated as no cap and shows only the count with a unit.
            infoRow("人数", if (family.maxSize > 0) "${family.memberCount}/${family.maxSize}" else "${family.memberCount} 人")
        }
        // The button depends only on canJoin, even when family is null. It is disabled while busy
        // so a join cannot be sent twice.
        if (peek.canJoin) AppBlockButton("确认加入家庭", onClick = onJoin, enabled = !busy)
    }
}

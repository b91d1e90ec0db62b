/*
 * Picks the family screen body: a no-family section when the user is not a member, otherwise the
 * joined section wired to the caller's callbacks. Any state.error is composed first, above either
 * branch. The selected tab lives in the caller-owned selectedTab state.
 */
package app.ui.family

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.model.FamilyMe
import app.ui.components.EmptyState2
import app.ui.components.invoke

class FamilyScreenContent(
    private val state: FamilyState,
    private val me: FamilyMe,
    private val onCreateFamily: () -> Unit,
    private val onJoinFamily: () -> Unit,
    private val onMoreClick: () -> Unit,
    private val onInviteClick: () -> Unit,
    private val onExtractClick: () -> Unit,
    private val onDissolveClick: () -> Unit,
    private val onLeaveClick: () -> Unit,
    private val onRefreshClick: () -> Unit,
    private val selectedTab: MutableState<String>,
    private val onTabSelected: (String) -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        // The error view is added on top of the branch below rather than replacing it, and its
        // action reuses onRefreshClick.
        state.error?.let { msg -> EmptyState2(action = onRefreshClick, text = msg) }

        // filterFundsClick is remembered per selectedTab instance and writes "funds" into that
        // state directly, without going through onTabSelected.
        if (!me.isMember) {
            // 未加入家庭：引导创建/加入
            showNoFamilySection(
                onCreateFamily = onCreateFamily,
                onJoinFamily = onJoinFamily,
                config = me.config,
            )
        } else {
            // 已加入家庭
            JoinedSection(
                state = state,
                onMoreClick = onMoreClick,
                onInviteClick = onInviteClick,
                onExtractClick = onExtractClick,
                onDissolveClick = onDissolveClick,
                onLeaveClick = onLeaveClick,
                onRefreshClick = onRefreshClick,
                filterFundsClick = remember(selectedTab) { { selectedTab.value = "funds" } },
                onTabSelect = onTabSelected,
            )
        }
    }
}

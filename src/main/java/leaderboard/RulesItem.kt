/*
 * Shows the leaderboard rules card with a title, the fixed rules text and a text button that
 * writes the shared collapse flag. The flag is a MutableState owned by the caller, so a write here
 * recomposes whatever reads it.
 */
package leaderboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.model.LeaderboardPage
import app.ui.components.AppButton
import app.ui.components.AppCard
import app.ui.components.AppText
import app.ui.components.ButtonStyle
import app.ui.theme.AppColors
import app.ui.theme.AppTheme

class RulesItem(private val colors: AppColors, private val page: LeaderboardPage?, private val collapsed: MutableState<Boolean>) {
    /**
     * Passes false and the shared state to setRulesCollapsed. What that value means for visibility
     * is decided by setRulesCollapsed and by whoever reads collapsed.
     */
    private fun collapseRules(state: MutableState<Boolean>) { setRulesCollapsed(state, false) }
    @Composable
    fun composeRulesItem(item: LazyItemScope) {
        AppCard(Modifier.padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            AppText("排行榜规则", color = colors.textPrimary, style = AppTheme.type.titleSmall)
            // The shown rank limit falls back to 100 while page is null, so the rules render
            // before data loads. Everything else in the text is fixed.
            AppText("仅正常普通会员参与和查看，游客、团长、代理不计入排名。\n收益榜统计本期已入账业务与活动收益，扣除对应撤销，排除充值、调账、家庭转入、渠道返佣与待解锁。\n邀请榜统计本期有效绑定的直属普通会员，每人一次。任务榜按首次验收通过的执行记录去重。\n按北京时间自然日、周一至周日及自然月统计。同分并列，后续名次跳号，零成绩不上榜。展示前${page?.rankLimit ?: 100}名，边界并列完整保留。无额外排名奖励。", color = colors.textSecondary, style = AppTheme.type.bodySmall)
            AppButton("收起规则", { collapseRules(collapsed) }, style = ButtonStyle.Text)
        }
    }
}

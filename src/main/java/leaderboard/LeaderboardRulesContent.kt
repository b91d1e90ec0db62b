/*
 * Renders the rules text and a collapse button into a column. The rank limit comes from the page,
 * and the button writes false into the shared expanded state that its owner holds.
 */
package leaderboard

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import app.model.LeaderboardPage
import app.theme.AppColors
import app.theme.AppTheme
import app.ui.components.ActionButton
import app.ui.components.AppText
import app.ui.components.ButtonVariant

class LeaderboardRulesContent(
  private val colors: AppColors,
  private val page: LeaderboardPage?,
  private val expanded: MutableState<Boolean>
) {
  @Composable
  fun ColumnScope.renderRules() {
    AppText("排行榜规则", color = colors.titleText, style = AppTheme.typography().titleStyle)
    // While page is null, the shown rank limit falls back to 100.
    val rulesText = "仅正常普通会员参与和查看，游客、团长、代理不计入排名。\n收益榜统计本期已入账业务与活动收益，扣除对应撤销，排除充值、调账、家庭转入、渠道返佣与待解锁。\n邀请榜统计本期有效绑定的直属普通会员，每人一次。任务榜按首次验收通过的执行记录去重。\n按北京时间自然日、周一至周日及自然月统计。同分并列，后续名次跳号，零成绩不上榜。展示前${page?.rankLimit ?: 100}名，边界并列完整保留。无额外排名奖励。"
    AppText(rulesText, color = colors.bodyText, style = AppTheme.typography().bodyStyle)
    ActionButton("收起规则", { collapseRules() }, variant = ButtonVariant.Text)
  }

  /**
   * expanded is the caller's MutableState, so this write reaches its owner and triggers
   * recomposition there.
   */
  private fun collapseRules() {
    expanded.setRulesExpanded(false)
  }
}

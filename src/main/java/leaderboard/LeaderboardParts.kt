/*
 * The pieces LeaderboardContent draws that no file of its version holds, written from its calls
 * with the texts of the item classes beside it: the period note (first and last counted day), the
 * rule lines, the loading mark, the failed first load, the notice of a failed refresh over shown
 * rows, and the empty board that invites taking part.
 */
package leaderboard

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import app.model.LeaderboardPage
import app.ui.components.AppLoadingBlock
import app.ui.components.AppText
import app.ui.components.EmptyState
import app.ui.theme.AppColors
import app.ui.theme.AppTheme
import app.util.DateFormatter

/** The period counted; its end is exclusive, so the last counted day is the one before. */
fun leaderNote(state: LeaderboardState, list: LeaderboardPage?): String =
    list?.let { "${DateFormatter.formatDate(it.startsAt)} — ${DateFormatter.parseDate(it.endsAt)?.minusDays(1) ?: DateFormatter.formatDate(it.endsAt)} · 北京时间" }
        ?: "统计周期加载中…"

fun leaderboardRuleLines(list: LeaderboardPage?): List<String> = listOf(
    "仅正常普通会员参与和查看，游客、团长、代理不计入排名。",
    "收益榜统计本期已入账业务与活动收益，扣除对应撤销，排除充值、调账、家庭转入、渠道返佣与待解锁。",
    "邀请榜统计本期有效绑定的直属普通会员，每人一次。任务榜按首次验收通过的执行记录去重。",
    "按北京时间自然日、周一至周日及自然月统计。同分并列，后续名次跳号，零成绩不上榜。展示前${list?.rankLimit ?: 100}名，边界并列完整保留。无额外排名奖励。",
)

@Composable
internal fun Loading() = AppLoadingBlock()

@Composable
internal fun LeaderboardError(state: LeaderboardState) =
    EmptyState(title = "排行榜加载失败", message = "${state.error ?: "排行榜暂不可用"}，请下拉重试")

@Composable
internal fun LeaderboardNotice(message: String, colors: AppColors) = AppText(
    "$message，下拉可重试",
    Modifier.fillMaxWidth().padding(vertical = AppTheme.spacing.compact),
    color = colors.textSecondary,
    textAlign = TextAlign.Center,
)

@Composable
internal fun LeaderboardEmptyCard(onParticipate: () -> Unit) = EmptyState(
    title = "本期还没有上榜会员",
    modifier = Modifier.testTag("leaderboard-empty"),
    message = "完成参与后，成绩会在统计更新时展示",
    actionLabel = "去参与",
    onAction = onParticipate,
)

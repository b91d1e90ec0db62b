/*
 * The sign-in status under the rewards card: the 7-day reward ladder with the day the next sign-in
 * reaches marked, tomorrow's reward, how many past days can be made up, and the link to the rules.
 */
package app.checkin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.model.SignInStatus
import app.config.CurrencyUnit
import app.ui.components.AppCard
import app.ui.components.AppText
import app.ui.components.appClickable
import app.ui.components.formatPlain
import app.ui.theme.AppTheme

@Composable
fun SignInStatusSection(status: SignInStatus, onRulesClick: () -> Unit) {
    val colors = AppTheme.colors
    // The streak day the next sign-in makes (today's when already signed), 1-based on the ladder.
    val position = if (status.isSignedToday) status.continuousDays else status.continuousDays + 1
    // The position wraps around the ladder. With seven rungs and continuousDays 7 not yet signed,
    // position 8 gives index 0. An empty ladder, or continuousDays 0 after signing today (position
    // 0), gives -1 and marks no rung.
    val current = if (status.ladder.isEmpty() || position < 1) -1 else (position - 1) % status.ladder.size
    AppCard(testTag = "sign-in.status", verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            AppText("连签奖励阶梯", Modifier.weight(1f), color = colors.textTitle, style = AppTheme.type.subtitle)
            AppText(
                "签到规则",
                Modifier.appClickable(role = Role.Button, onClick = onRulesClick).padding(4.dp),
                color = colors.primary,
                style = AppTheme.type.body,
            )
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            status.ladder.forEachIndexed { index, coin ->
                val reached = index == current
                Column(
                    Modifier
                        .weight(1f)
                        .background(if (reached) colors.primaryLight else colors.surface, RoundedCornerShape(8.dp))
                        .padding(vertical = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    AppText("第${index + 1}天", color = colors.textSecondary, style = AppTheme.type.caption)
                    AppText(
                        coin.formatPlain(),
                        color = if (reached) colors.primary else colors.textPrimary,
                        style = AppTheme.type.label.copy(fontWeight = FontWeight.Bold),
                    )
                }
            }
        }
        AppText(
            "明日可领 ${status.tomorrowReward.formatPlain()} ${CurrencyUnit.symbol()}" +
                if (status.makeupDays > 0) " · 近 ${status.makeupDays} 天漏签可看广告补签" else "",
            color = colors.textSecondary,
            style = AppTheme.type.body,
        )
    }
}

/*
 * Builds the task list's shortcut card: benefit flags in TaskListState, plus an optional reward
 * entry, each become a SystemEntry carrying icon, texts and callback, and the card draws them
 * through showSystemTaskShortcut with equal width weights.
 */
package app.ui.task

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

import app.model.BenefitType
import app.ui.components.AppCard
import app.ui.components.AppIcons

internal class TaskSectionItem(
    private val state: TaskListState,
    private val onGift: () -> Unit,
    private val onSignIn: () -> Unit,
    private val onInvite: () -> Unit,
    private val onRead: () -> Unit,
    private val onRewardBox: () -> Unit,
) {
    @Composable
    fun LazyItemScope.renderSection() {
        // Entries appear in this fixed order regardless of how flags are stored; the reward box is
        // gated by rewardEntry being non-null rather than by a flag.
        val entries = buildList {
            if (state.flags.contains(BenefitType.Gift)) {
                add(SystemEntry(AppIcons.giftIcon(), "白拿好物", "每日独立打卡，连续达标送礼品券", "去打卡", onGift))
            }
            if (state.flags.contains(BenefitType.SignIn)) {
                // A null signIn counts as not signed, since only an explicit true switches the
                // subtitle and button texts.
                val signedToday = state.signIn?.isSignedToday == true
                add(SystemEntry(AppIcons.signInIcon(), "每日签到", if (signedToday) "今天已签到" else "每天一点小积累", if (signedToday) "已签到" else "去签到", onSignIn))
            }
            state.rewardEntry?.let {
                // A dailyLimit or cooldownSeconds of zero or below selects the unlimited text;
                // e.g. dailyLimit 3 and cooldown 0 give the limit line joined with the no-interval
                // line.
                val limitText = if (it.rule.dailyLimit > 0) "每日最多 ${it.rule.dailyLimit} 次" else "每日不限次数"
                val coolText = if (it.rule.cooldownSeconds > 0) "冷却 ${it.rule.cooldownSeconds} 秒" else "无间隔限制"
                add(SystemEntry(AppIcons.giftIcon(), "激励盲盒", "$limitText · $coolText", "查看详情", onRewardBox))
            }
            if (state.flags.contains(BenefitType.Invite)) {
                add(SystemEntry(AppIcons.giftIcon(), "邀请好友", "分享日常，一起积累", "去邀请", onInvite))
            }
            if (state.flags.contains(BenefitType.Reading)) {
                add(SystemEntry(AppIcons.readingIcon(), "阅读知识", "读一点知识，发现新收获", "去阅读", onRead))
            }
        }

        // With no qualifying entries the card is not drawn at all.
        if (entries.isEmpty()) return

        AppCard(
            testTag = "task-list-screen.task-list-screen.card",
        ) {
            // Large font scales lay the shortcuts out two per row
            if (LocalDensity.current.fontScale >= 1.5f) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // For example, five entries chunk into rows of 2, 2 and 1.
                    for (rowItems in entries.chunked(2)) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            rowItems.forEach { entry ->
                                showSystemTaskShortcut(entry, Modifier.weight(1f))
                            }
                            // A lone entry in the last row gets a weighted spacer so it keeps half
                            // the width instead of stretching across the row.
                            if (rowItems.size == 1) {
                                Spacer(modifier = Modifier.weight(1f))
                            }
                        }
                    }
                }
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Below the threshold every entry shares one row with equal weight, so each
                    // gets an equal share of the width.
                    entries.forEach { entry ->
                        showSystemTaskShortcut(entry, Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

/*
 * The hall's shortcut entries, one per enabled feature block, in the order of the shortcut card
 * (TaskSectionItem): gift vouchers, sign-in, the reward box, invite and reading.
 */
package app.ui.task

import app.model.BlockKind
import app.ui.components.AppIcons

internal fun TaskListState.systemEntries(
    onOpenCoupon: () -> Unit,
    onOpenSignIn: () -> Unit,
    onOpenInvite: () -> Unit,
    onOpenReading: () -> Unit,
    onWatchVideo: () -> Unit,
): List<SystemEntry> = buildList {
    if (flags.isEnabled(BlockKind.Gift)) {
        add(SystemEntry(AppIcons.giftIcon(), "白拿好物", "每日独立打卡，连续达标送礼品券", "去打卡", onOpenCoupon))
    }
    if (flags.isEnabled(BlockKind.SignIn)) {
        // A null signIn counts as not signed today.
        val signedToday = signIn?.signedToday == true
        add(SystemEntry(AppIcons.signInIcon(), "每日签到", if (signedToday) "今天已签到" else "每天一点小积累", if (signedToday) "已签到" else "去签到", onOpenSignIn))
    }
    rewardEntry?.let {
        // A limit of zero or less reads as unlimited.
        val limitText = if (it.dailyLimit > 0) "每日最多 ${it.dailyLimit} 次" else "每日不限次数"
        add(SystemEntry(AppIcons.giftIcon(), "激励盲盒", limitText, "查看详情", onWatchVideo))
    }
    if (flags.isEnabled(BlockKind.Invite)) {
        add(SystemEntry(AppIcons.giftIcon(), "邀请好友", "分享日常，一起积累", "去邀请", onOpenInvite))
    }
    if (flags.isEnabled(BlockKind.Reading)) {
        add(SystemEntry(AppIcons.readingIcon(), "阅读知识", "读一点知识，发现新收获", "去阅读", onOpenReading))
    }
}

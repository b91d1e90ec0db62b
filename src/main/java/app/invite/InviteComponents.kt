/*
 * Builds three stateless Compose views for the invite screen from caller-supplied data, plus two
 * small predicates. InviteSummary turns an InviteMe and a bound flag into a card of counts and
 * amounts, showing a dash when either is missing. Its two optional callbacks decide which title,
 * columns and buttons appear. InviteGuide draws a fixed three-step strip with no inputs.
 * InviteStageProgress lays out one InviteStage as a header, reward row, progress bar and unlocked
 * or pending chip. The trailing helpers test an ApiException code against a fixed set and check an
 * invite code against an eight-digit pattern.
 */
package app.invite

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.model.InviteMe
import app.model.InviteStage
import app.net.ApiException
import app.ui.components.AppButton
import app.ui.components.AppCard
import app.ui.components.AppColorRole
import app.ui.components.DividerHelper
import app.ui.components.AppProgressBar
import app.ui.components.AppText
import app.ui.components.ButtonSize
import app.ui.components.ButtonStyle
import app.ui.components.KeyValueRow
import app.ui.components.StateChip
import app.ui.components.formatWan
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens
import app.config.CurrencyUnit

// =====================================================================================================================
// 邀请组件。
//
//  - InviteSummary  —— 「我的邀请 / 已邀请 N 人 / 累计已解锁 X / 待解锁 X」紧凑摘要；带 AppCard 外壳与「奖励进度/查看流水」入口。
//  - InviteGuide    —— 「三步完成邀请」编号引导（分享邀请 → 好友关联 → 达标解锁）。
//  - InviteStageProgress —— 当前档阶段（第 N 档 · 描述 / 本档奖励 / 进度条 / 已完成 A / B + 已解锁/待解锁标签）。
//
// 三组件均无状态；金额用 `formatWan` 格式化。
// =====================================================================================================================

/**
 * 邀请摘要卡。
 *
 * @param invite 邀请统计；与 [bound] 同时满足时展示数字。
 * @param bound 为 false 时数字显示 "—"。
 * @param onViewProgress 「奖励进度 ›」入口；非 null 时同时显示「已邀请」一栏。
 * @param onViewFlow 「查看流水」入口。
 */
@Composable
fun InviteSummary(
    invite: InviteMe?,
    bound: Boolean,
    onViewProgress: (() -> Unit)? = null,
    onViewFlow: (() -> Unit)? = null,
) {
    // Theme colors are read once here and shared by every text in the card.
    val colors = AppTheme.colors
    AppCard(
        verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceS),
    ) {
        // 标题行：「我的邀请 / 邀请奖励概览」+ 「奖励进度 ›」
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // A non-null onViewProgress switches the card's layout: it gets the 我的邀请 title, the
            // invitee column and the smaller amount style. When it is null, the card uses the
            // plain overview title instead.
            AppText(
                text = if (onViewProgress != null) "我的邀请" else "邀请奖励概览",
                modifier = Modifier.weight(1f),
                color = colors.textPrimary,
                style = AppTheme.type.h3,
            )
            if (onViewProgress != null) {
                AppButton(text = "奖励进度 ›", onClick = onViewProgress, style = ButtonStyle.Text, size = ButtonSize.Sm)
            }
        }
        // 数字：已邀请（仅有进度入口时）/ 累计已解锁
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(SizeTokens.spaceM)) {
            // 已邀请
            if (onViewProgress != null) {
                // Both columns use weight 1f, so the row splits in half when the invitee column is
                // present, and the unlocked column fills the width when it is not. For example,
                // bound true with inviteeCount 3 shows "3 人", while bound false shows "—" even
                // when invite is non-null.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceXs)) {
                    AppText(text = "已邀请", color = colors.textSecondary, style = AppTheme.type.bodyS)
                    AppText(
                        text = if (bound && invite != null) "${invite.inviteeCount} 人" else "—",
                        color = colors.textPrimary,
                        style = AppTheme.type.h2,
                    )
                }
            }
            // 累计已解锁
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceXs)) {
                AppText(text = "累计已解锁", color = colors.textSecondary, style = AppTheme.type.bodyS)
                // Numbers appear only when bound is true and invite is non-null. The amount uses
                // h2 beside the invitee column and the larger hBig when it stands alone.
                AppText(
                    text = if (bound && invite != null) "${formatWan(invite.unlocked)} ${CurrencyUnit.unitName()}" else "—",
                    color = colors.brandDeep,
                    style = if (onViewProgress != null) AppTheme.type.h2 else AppTheme.type.hBig,
                )
            }
        }
        DividerHelper()
        // 待解锁（无数据时显示 "—"）
        val pendingText = (if (bound && invite != null) formatWan(invite.locked) else "—") + " ${CurrencyUnit.unitName()}"
        // pendingText appends the currency unit in both branches, unlike the unlocked figure, so
        // with no data this line reads 待解锁 — followed by the unit name.
        AppText(text = "待解锁 $pendingText", color = colors.textPrimary, style = AppTheme.type.body)
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            AppText(
                text = "未计入可用余额",
                modifier = Modifier.weight(1f),
                color = colors.textTertiary,
                style = AppTheme.type.bodyS,
            )
            // The flow button appears only when a callback is given; the weighted note text takes
            // the rest of the row either way.
            if (onViewFlow != null) {
                AppButton(text = "查看流水", onClick = onViewFlow, style = ButtonStyle.Text, size = ButtonSize.Sm)
            }
        }
    }
}

/**
 * 「三步完成邀请」引导。编号 1/2/3 + 标题 + 简短说明。
 */
@Composable
fun InviteGuide() {
    val colors = AppTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceS)) {
        AppText(text = "三步完成邀请", color = colors.textPrimary, style = AppTheme.type.h3)
        AppText(
            text = "好友关联后，进度会显示在这里",
            color = colors.textTertiary,
            style = AppTheme.type.bodyS,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(SizeTokens.spaceXs),
            verticalAlignment = Alignment.Top,
        ) {
            // forEachIndexed yields zero-based indexes 0 to 2, so the badge prints idx + 1 to show
            // 1, 2 and 3. Each column has weight 1f, so the three steps share the row equally.
            listOf(
                "分享邀请" to "链接 / 二维码",
                "好友关联" to "确认推荐关系",
                "达标解锁" to "按活动条件核验",
            ).forEachIndexed { idx, (title, subtitle) ->
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceXs),
                ) {
                    // 编号圆：brandSoft 背景 + brandDeep 文
                    Box(
                        modifier = Modifier
                            .size(24.dp)
                            .background(
                                color = colors.brandSoft,
                                shape = RoundedCornerShape(12.dp),
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        AppText(text = "${idx + 1}", color = colors.brandDeep, style = AppTheme.type.bodyS)
                    }
                    AppText(text = title, color = colors.textPrimary, style = AppTheme.type.body)
                    AppText(text = subtitle, color = colors.textTertiary, style = AppTheme.type.bodyS)
                }
            }
        }
    }
}

/**
 * 当前档阶段进度。
 *
 * 显示：第 N 档 · 描述 / 本档奖励 / 进度条 / 已完成 A / B + 已解锁-待解锁标签。
 */
@Composable
fun InviteStageProgress(
    stage: InviteStage,
) {
    val colors = AppTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceXs)) {
        // The header joins the stage number with the text from describeRecord; stageNo 2, for
        // example, renders as 第 2 档 · followed by that text.
        AppText(text = "第 ${stage.stageNo} 档 · ${describeRecord(stage)}", color = colors.textPrimary, style = AppTheme.type.body)
        KeyValueRow("本档奖励", "${formatWan(stage.amount)} ${CurrencyUnit.unitName()}")
        // 进度条 + 标签行
        AppProgressBar(value = stage.progressRatio)
        // Progress and threshold both go through formatRecordAmount with the same stage, so both
        // sides of the A / B text are formatted alike. The bar above takes progressRatio directly.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            AppText(
                text = "已完成 ${formatRecordAmount(stage, stage.progress)} / ${formatRecordAmount(stage, stage.threshold)}",
                modifier = Modifier.weight(1f),
                color = colors.textSecondary,
                style = AppTheme.type.bodyS,
            )
            // The chip depends only on stage.unlocked, not on the progress numbers: true gives 已解锁
            // with the Success role, and false gives 待解锁 with Warn.
            StateChip(
                text = if (stage.unlocked) "已解锁" else "待解锁",
                role = if (stage.unlocked) AppColorRole.Success else AppColorRole.Warn,
            )
        }
    }
}

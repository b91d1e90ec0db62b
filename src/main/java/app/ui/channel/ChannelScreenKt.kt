/*
 * A bottom-sheet form for editing three channel rates: advertising, task and marketing. Each field
 * keeps its own text, which is parsed to basis points on every recomposition. The parsed values
 * are checked against the agent's limits in rates and compared with the editor's current values,
 * and the submit button stays disabled until both checks pass. When editor.userId is set, the same
 * sheet confirms a promotion instead, and its title and hint text change to match.
 */
package app.ui.channel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.model.ChannelRates
import app.ui.components.AppBlockButton
import app.ui.components.AppBottomSheet
import app.ui.components.AppText2
import app.ui.components.invoke
import app.ui.components.AppTextField
import app.ui.components.ButtonSize
import app.ui.components.ButtonStyle
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens
import app.ui.channel.formatRate as formatCentsAsPercent
import app.ui.channel.formatRate as formatPercentValue
import app.ui.channel.parseRateInput as parsePercentToBasisPoints

/**
 * The caller owns isSaving and note. This composable only reports the chosen ChannelRates through
 * onSubmit and never saves anything itself.
 */
@Composable
internal fun ChannelRatesDialog(
    editor: ChannelEditor,
    rates: ChannelRates,
    isSaving: Boolean,
    note: String?,
    onSubmit: (ChannelRates) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keying remember on editor resets all three texts when a different editor is passed in. If
    // only rates or isSaving change, whatever the user has typed is kept.
    var adRateText by remember(editor) { mutableStateOf(formatCentsAsPercent(editor.rates.adRateBp)) }
    var taskRateText by remember(editor) { mutableStateOf(formatCentsAsPercent(editor.rates.taskRateBp)) }
    var marketingRateText by remember(editor) { mutableStateOf(formatCentsAsPercent(editor.rates.marketingRateBp)) }

    val adRateBp = parsePercentToBasisPoints(adRateText)
    val taskRateBp = parsePercentToBasisPoints(taskRateText)
    val marketingRateBp = parsePercentToBasisPoints(marketingRateText)
    // Every rate must parse and stay within the agent's own limits.
    val valid =
        adRateBp != null && taskRateBp != null && marketingRateBp != null &&
            adRateBp <= rates.adRateBp && taskRateBp <= rates.taskRateBp && marketingRateBp <= rates.marketingRateBp
    // The two lists are compared element by element. For example, parsed values [300, 200, 0]
    // against a baseline of [300, 200, 0] count as unchanged, and a null from an unparsable field
    // always counts as a change.
    val parsed = listOf(adRateBp, taskRateBp, marketingRateBp)
    val baseline = listOf(editor.rates.adRateBp, editor.rates.taskRateBp, editor.rates.marketingRateBp)
    // A promotion (non-null userId) counts as changed even with untouched rates, so the editor's
    // existing values can be confirmed as they are.
    val changed = editor.userId != null || parsed != baseline
    val title = if (editor.userId != null) "设为团长" else "团长返佣点数"

    // While saving, the sheet cannot be dismissed and every input and button is disabled, so the
    // submitted values cannot change mid-save.
    AppBottomSheet(
        onDismiss = onDismiss,
        title = title,
        dismissEnabled = !isSaving,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceS)) {
            AppText2(editor.name, color = AppTheme.colors.textPrimary, style = AppTheme.type.titleSmall)
            AppText2(
                text = if (editor.userId != null) {
                    "确认后身份变为团长，直接归属本代理。原有成员不迁移。"
                } else {
                    "点数不能超过代理上限。"
                },
                color = AppTheme.colors.textSecondary,
                style = AppTheme.type.bodySmall,
            )
            AppTextField(
                value = adRateText,
                onValueChange = { adRateText = it },
                placeholder = "0",
                label = "广告收益（%）",
                enabled = !isSaving,
                keyboardType = KeyboardType.Decimal,
                hint = "上限 ${formatPercentValue(rates.adRateBp)}%",
            )
            AppTextField(
                value = taskRateText,
                onValueChange = { taskRateText = it },
                placeholder = "0",
                label = "任务收益（%）",
                enabled = !isSaving,
                keyboardType = KeyboardType.Decimal,
                hint = "上限 ${formatPercentValue(rates.taskRateBp)}%",
            )
            AppTextField(
                value = marketingRateText,
                onValueChange = { marketingRateText = it },
                placeholder = "0",
                label = "营销奖励（%）",
                enabled = !isSaving,
                keyboardType = KeyboardType.Decimal,
                hint = "默认0%，上限 ${formatPercentValue(rates.marketingRateBp)}%",
            )
            // This is shown whenever any field fails to parse or exceeds its limit, including a
            // field left empty.
            if (!valid) {
                AppText2(
                    text = "请输入不超过代理上限、最多两位小数的百分比",
                    color = AppTheme.colors.textSecondary,
                    style = AppTheme.type.bodySmall,
                )
            }
            // The caller's note, such as a save result, appears below the fields and is shown only
            // when it is non-null.
            note?.let {
                AppText2(it, color = AppTheme.colors.textSecondary, style = AppTheme.type.bodySmall)
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The non-null assertions depend on this button being enabled only when valid holds,
            // which means all three values parsed.
            AppBlockButton(
                text = if (isSaving) "保存中…" else "确认保存",
                size = ButtonSize.Sm,
                enabled = !isSaving && valid && changed,
                onClick = {
                    onSubmit(
                        ChannelRates(
                            ad = adRateBp!!,
                            task = taskRateBp!!,
                            marketing = marketingRateBp!!,
                        ),
                    )
                },
            )
            // Cancel calls the same onDismiss as closing the sheet, and it is locked during a save
            // in the same way.
            AppBlockButton(
                text = "取消",
                style = ButtonStyle.Outline,
                size = ButtonSize.Sm,
                enabled = !isSaving,
                onClick = onDismiss,
            )
        }
    }
}

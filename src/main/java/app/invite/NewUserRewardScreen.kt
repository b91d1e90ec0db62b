/*
 * Renders the new-user invite reward page from a single state object and sends every user action
 * back through callbacks, so the caller owns all state changes. Under a fixed top bar, exactly one
 * body is chosen by precedence: a loading skeleton, an error with retry, an empty notice, or the
 * reward hero plus the claim card. A confirm dialog and a result bottom sheet are overlaid
 * independently, driven by confirmClaim and credited. One-shot messages go through LocalAppMessage
 * and are then reported consumed, so the caller can clear them.
 */
package app.invite

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.config.CurrencyUnit
import app.model.NewUserReward
import app.util.DateFormatter
import app.ui.components.AppBottomSheet
import app.ui.components.AppCard
import app.ui.components.AppEmptyState
import app.ui.components.ErrorState
import app.ui.components.AppIcon
import app.ui.components.AppIcons
import app.ui.components.AppLazyColumn
import app.ui.components.AppButton
import app.ui.components.AppSheetActions
import app.ui.components.AppSkeleton
import app.ui.components.AppText
import app.ui.components.AppTextField
import app.ui.components.AppTopBar
import app.ui.components.ButtonSize
import app.ui.components.ConfirmDialog
import app.ui.components.LabeledValue
import app.ui.components.LocalAppMessage
import app.ui.components.SkeletonKind
import app.ui.components.contentLabel
import app.ui.components.fillAvailableSize
import app.ui.components.formatPlain
import app.ui.components.formatWan
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens

/**
 * 新用户邀请码领取独立页面。
 */
@Composable
internal fun NewUserRewardScreen(
    state: NewUserRewardState,
    onCodeChange: (String) -> Unit,
    onRequestClaim: () -> Unit,
    onDismissConfirm: () -> Unit,
    onClaim: () -> Unit,
    onConsumeMessage: () -> Unit,
    onCloseSuccess: () -> Unit,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    val message = LocalAppMessage.current
    // The effect is keyed on the message value and returns early on null. To show an identical
    // message twice in a row, the caller must clear it in between, which onConsumeMessage after
    // show makes possible; otherwise the key would not change and the effect would not rerun.
    LaunchedEffect(state.message) {
        val msg = state.message ?: return@LaunchedEffect
        message.show(msg)
        onConsumeMessage()
    }
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Transparent),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AppTopBar(
            title = "邀请奖励",
            onBack = onBack,
            testTag = "new-user-reward-screen.new-user-reward-screen.header",
        )
        val reward = state.reward
        // Branch order matters. Loading hides everything else. An error only replaces the body
        // when there is no reward yet, so a failure after the reward is loaded keeps the claim
        // card visible. The error text is not rendered in that case, only delivered through
        // message if the caller sets it.
        when {
            state.loading -> Column(
                modifier = Modifier
                    .padding(
                    start = AppTheme.dimens.iconLg,
                    top = AppTheme.dimens.buttonHeight,
                    end = AppTheme.dimens.minTapTarget,
                    bottom = AppTheme.dimens.buttonHeight,
                ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                AppSkeleton(SkeletonKind.Asset)
            }
            state.error != null && reward == null -> ErrorState(
                message = state.error,
                onRetry = onRetry,
                modifier = Modifier.fillMaxSize(),
            )
            // Reached when loading is false and no error is set but the reward is still null. Back
            // is the only action offered.
            reward == null -> AppEmptyState(
                message = "暂无可领取的邀请奖励",
                modifier = Modifier.fillMaxSize(),
                action = "同一账号只能绑定一次邀请码；已绑定过、或超过领取时间后，这里就不再展示。",
                icon = AppIcons.reward,
                secondary = "返回",
                onSecondary = onBack,
            )
            else -> AppLazyColumn(
                modifier = Modifier.fillAvailableSize(),
                contentPadding = PaddingValues(
                    start = AppTheme.dimens.iconLg,
                    top = AppTheme.dimens.buttonHeight,
                    end = AppTheme.dimens.minTapTarget,
                    bottom = AppTheme.dimens.avatarLg,
                ),
                verticalArrangement = Arrangement.spacedBy(AppTheme.dimens.cardMinHeight),
            ) {
                // The reward is non-null here because the earlier branches already handled null.
                item { RewardHero(reward) }
                item {
                    // The code text and the claiming and verifyRequired flags are passed straight
                    // from state. The card keeps no state of its own, so every keystroke
                    // round-trips through onCodeChange.
                    ClaimCard(
                        code = state.code,
                        claiming = state.claiming,
                        onCodeChange = onCodeChange,
                        onRequestClaim = onRequestClaim,
                        verifyRequired = state.verifyRequired,
                    )
                }
            }
        }
    }

    // Shown only while confirmClaim is true. It echoes state.code back in monospace for a final
    // check. Confirm calls onClaim, and its loading spinner follows state.claiming, so the dialog
    // stays open during the request unless the caller clears confirmClaim.
    if (state.confirmClaim) {
        val content: @Composable ColumnScope.() -> Unit = {
            LabeledValue(label = "邀请码", value = state.code, monospace = true)
        }
        ConfirmDialog(
            title = "绑定这个邀请码？",
            message = "邀请码只能绑定一次且不可更改。关联与发奖分别确认，实际奖励以服务端结果为准；请核对无误后再确认。",
            onConfirm = onClaim,
            onDismiss = onDismissConfirm,
            confirmText = "确认绑定",
            loading = state.claiming,
            extraContent = content,
        )
    }

    // 有到账结果时弹出结果面板
    state.credited?.let { amount ->
        AppBottomSheet(
            onDismiss = onCloseSuccess,
            testTag = "new-user-reward-screen.new-user-reward-screen.sheet",
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // amount > 0 decides between the reward-credited and relationship-only variants.
                // Zero and negative amounts both take the relationship-only path.
                AppText(
                    if (amount > 0) "邀请奖励到账" else "邀请关系已建立",
                    style = AppTheme.type.title,
                    color = colors.textStrong,
                )
                Spacer(Modifier.height(SizeTokens.spaceS))

                if (amount > 0) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The visible text uses formatWan, while contentLabel gives accessibility
                        // services the formatPlain value followed by the currency symbol. Spoken
                        // and displayed forms can therefore differ in format for the same amount.
                        AppText(
                            "+${amount.formatWan()}",
                            modifier = Modifier.contentLabel("+${amount.formatPlain()} ${CurrencyUnit.symbol}"),
                            style = AppTheme.type.headline,
                            color = colors.accentWarm,
                        )
                        Spacer(Modifier.width(SizeTokens.spaceXs))
                        AppText(
                            CurrencyUnit.symbol.toString(),
                            color = colors.textSecondary,
                            style = AppTheme.type.body,
                        )
                    }
                    Spacer(Modifier.height(SizeTokens.spaceXxs))
                    AppText(
                        "奖励已入${CurrencyUnit.symbol}账，可按规则兑换好物",
                        color = colors.textSecondary,
                        style = AppTheme.type.body,
                    )
                } else {
                    // With no credited amount, rewardUnconfirmed picks the wording. For example,
                    // credited = 0 with rewardUnconfirmed = true tells the user to check the
                    // wallet records. The same 0 with false says no reward was issued this time.
                    AppText(
                        if (state.rewardUnconfirmed) {
                            "已查到推荐关系，奖励结果尚未确认，请以钱包流水为准。"
                        } else {
                            "邀请关系已保留，本次未发放邀请奖励，可能已领取或不符合当前发放条件。"
                        },
                        color = colors.textSecondary,
                        style = AppTheme.type.body,
                        textAlign = TextAlign.Center,
                    )
                }
            }

            // The Done button and dismissing the sheet both call onCloseSuccess. The sheet stays
            // up until the caller sets credited back to null.
            AppSheetActions {
                AppButton(
                    text = "完成",
                    onClick = onCloseSuccess,
                )
            }
        }
    }
}

/**
 * Draws the top card with a gift badge, the reward amount and the claim deadline. Its only input
 * is the non-null reward passed in by the content branch.
 */
@Composable
private fun RewardHero(reward: NewUserReward) {
    val colors = AppTheme.colors
    AppCard(verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceS)) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceS),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
        Box(
            modifier = Modifier
                .size(54.dp)
                .background(colors.accent, RoundedCornerShape(SizeTokens.listItemGap)),
            contentAlignment = Alignment.Center,
        ) {
            AppIcon(AppIcons.gift, null, modifier = Modifier.size(28.dp), tint = colors.onAccent)
        }
        AppText("来自好友的一份心意", color = colors.onAccent, style = AppTheme.type.body)
        AppText("填写好友邀请码", color = colors.textPrimary, style = AppTheme.type.title)
        AppText(
            "建立邀请关系后，按当前规则领取邀请奖励",
            color = colors.textSecondary,
            textAlign = TextAlign.Center,
            style = AppTheme.type.body,
        )
        // The amount is shown with formatWan and the currency symbol, without the plain-number
        // accessibility label used in the result sheet.
        AppText(
            "${reward.amount.formatWan()} ${CurrencyUnit.symbol}",
            style = AppTheme.type.headline,
            color = colors.onAccent,
        )
        // takeIf with isNotBlank sends null, empty and whitespace-only expiresAt to the
        // no-time-limit text. Only a non-blank value reaches DateFormatter.formatDate.
        AppText(
            reward.expiresAt?.takeIf { it.isNotBlank() }?.let { "请于 ${DateFormatter.formatDate(it)} 前填写" }
                ?: "当前入口不限时",
            color = colors.textSecondary,
            style = AppTheme.type.body,
        )
        }
    }
}

/**
 * Holds the code input and the action button. verifyRequired switches the card into a re-check
 * mode: the field is frozen and the button asks to verify the binding result instead of validating
 * a new code.
 */
@Composable
private fun ClaimCard(
    code: String,
    claiming: Boolean,
    onCodeChange: (String) -> Unit,
    onRequestClaim: () -> Unit,
    verifyRequired: Boolean,
) {
    val colors = AppTheme.colors
    AppCard(
        contentPadding = PaddingValues(AppTheme.dimens.avatarSize),
        verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceS),
        testTag = "new-user-reward-screen.claim-card.card",
    ) {
        // The field is disabled while a claim is in flight or in verify mode, so the code shown in
        // the confirm dialog cannot change underneath it.
        AppTextField(
            value = code,
            onValueChange = onCodeChange,
            label = "请输入 8 位数字邀请码",
            hint = "好友的 8 位邀请码",
            keyboardType = KeyboardType.Number,
            enabled = !claiming && !verifyRequired,
            testTag = "new-user-reward-screen.claim-card.input",
        )
        Column(verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceXxs)) {
            // Label precedence is claiming, then verifyRequired, then the default. For enabling,
            // verify mode skips the isInviteCode check, and the button is never enabled while
            // claiming. For example, a 7-digit code with verifyRequired false gives a disabled
            // button and shows the hint; the same code with verifyRequired true gives an enabled
            // button.
            AppButton(
                text = when {
                    claiming -> "正在核对…"
                    verifyRequired -> "核对绑定结果"
                    else -> "核对邀请码"
                },
                onClick = onRequestClaim,
                size = ButtonSize.Lg,
                enabled = (verifyRequired || code.isInviteCode()) && !claiming,
                loading = claiming,
            )
            // The hint depends only on isInviteCode and verify mode, not on claiming. It can
            // appear under the loading button if the code fails the check.
            if (!code.isInviteCode() && !verifyRequired) {
                AppText(
                    "输入完整的 8 位数字后继续（首位不能为0）",
                    color = colors.textHint,
                    style = AppTheme.type.body,
                )
            }
        }
        // Static rules text, always shown regardless of input or claim state.
        AppText(
            "每个账号仅可绑定一次，确认后不可更换。奖励需经资格、设备及微信去重等核验，以实际结果为准。",
            color = colors.textHint,
            style = AppTheme.type.body,
        )
    }
}

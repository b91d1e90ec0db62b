/*
 * Renders the invite page: a nav bar, a pull-to-refresh area whose body depends on the state's
 * error, loading and data flags, a hero card with the invite code, link image and share and copy
 * actions, a list of stage progress rows, a list of related users, and dialogs for rules and a
 * login guide. InviteScreen reads the state, derives a shareable code and hands callbacks down to
 * InviteHeroCard, while InviteStatus and the InviteStage extensions format each row. Flags held in
 * composition decide which overlays are shown. Navigation, reloading and row taps are left to the
 * caller's lambdas.
 */
package app.invite

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import app.R
import app.config.AppInfo
import app.content.LocalResourceBundle
import app.model.InviteStage
import app.model.InviteeItem
import app.theme.AppDimens
import app.theme.AppTheme
import app.ui.components.ActionButton
import app.ui.components.AppButton
import app.ui.components.AppCard
import app.ui.components.AppColor
import app.ui.components.AppConfirmDialog
import app.ui.components.AppDialog
import app.ui.components.AppErrorMessage
import app.ui.components.AppIconButton
import app.ui.components.AppIcons
import app.ui.components.AppMessage
import app.ui.components.AppNavBar
import app.ui.components.AppScrollColumn
import app.ui.components.AppTag
import app.ui.components.AppText
import app.ui.components.ButtonSize
import app.ui.components.ButtonVariant
import app.ui.components.ContentShareSheet
import app.ui.components.ImageAsset
import app.ui.components.ImageSource
import app.ui.components.LocalInvitePosters
import app.ui.components.RefreshBox
import app.ui.components.formatAmount
import app.ui.components.formatCount
import kotlinx.coroutines.launch

/**
 * Stateless towards the caller: onApply fires on any stage row tap, onOpenDetail on any
 * related-user row tap, and onRetry from pull-to-refresh, the error retry and the resync button.
 */
@Composable
fun InviteScreen(
    state: ButtonStyle,
    onApply: () -> Unit,
    onOpenDetail: () -> Unit,
    onOpenWechatLogin: () -> Unit,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier
) {
    val resources = AppTheme.colors
    val content = LocalResourceBundle.current.get("invite")
    val clipboard = LocalClipboardManager.current
    val posters = LocalInvitePosters.current
    val context = LocalContext.current
    val shareTitle = context.getString(R.string.inviteTitle)
    val scope = rememberCoroutineScope()
    // These three flags use remember, so they reset when the activity is recreated, unlike
    // showRules below, which uses rememberSaveable and keeps the rules dialog open across
    // recreation.
    var shareBusy by remember { mutableStateOf(false) }
    var showDetail by remember { mutableStateOf(false) }
    var showWechatLoginGuide by remember { mutableStateOf(false) }
    // Only a ready state with a six-digit code can be shared.
    val inviteCode = state.inviteInfo?.code?.takeIf {
        // The regex must match the whole string, so "123456" passes while "12345" or "12345a"
        // yields null; a null code leaves shareInvite doing nothing and the hero card showing an
        // empty code.
        state.isReady() && Regex("[0-9]{6}").matches(it)
    }
    // Guarded so that only one share runs at a time.
    val shareInvite: () -> Unit = {
        if (inviteCode != null && !shareBusy) {
            // Set before launching, so a second tap while the coroutine is still running finds the
            // flag true and is ignored.
            shareBusy = true
            scope.launch {
                try {
                    posters.share(context, inviteCode, shareTitle, state)
                } finally {
                    shareBusy = false
                }
            }
        }
    }

    var showRules by rememberSaveable { mutableStateOf(false) }
    // showDetail is set only by the hero card's poster button; the sheet's dismiss lambda clears
    // it.
    if (showDetail) {
        ContentShareSheet("invite", "") { showDetail = false }
    }
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Transparent),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Both the actions map entry and the trailing icon open the same rules dialog.
        AppNavBar(
            title = content.getText("page_title"),
            onBack = onBack,
            tag = "invite-screen.invite-screen.header",
            actions = mapOf("rules" to { showRules = true }),
            trailing = {
                AppIconButton(
                    icon = AppIcons.rulesIcon(),
                    contentDescription = "邀请规则",
                    onClick = { showRules = true }
                )
            }
        )
        // The refresh indicator shows only when loading with data already on screen; a first load
        // without data shows the placeholder image instead.
        RefreshBox(
            refreshing = state.isLoading() && state.inviteInfo != null,
            onRefresh = onRetry,
            modifier = Modifier.weight(1f)
        ) {
            // Branch order matters: an error state wins even when data exists, then loading
            // without data, then an error message without data; everything else falls to the
            // content branch. For example, loading with existing info reaches the content branch
            // with the refresh indicator on top.
            when {
                state.isError() -> AppMessage(
                    title = "邀请暂未开放",
                    message = "试试其他赚取与兑换方式",
                    actionText = "返回",
                    onAction = onBack
                )

                state.isLoading() && state.inviteInfo == null -> ImageAsset(resource = ImageSource.Asset)

                // When an error message arrives but info is still present, this branch is skipped,
                // so the stale data stays visible.
                state.errorMessage() != null && state.inviteInfo == null -> AppErrorMessage(
                    message = state.errorMessage(),
                    onRetry = onRetry
                )

                else -> {
                    AppScrollColumn(
                        modifier = Modifier
                            .padding(start = AppTheme.spacing.pageStart, end = AppTheme.spacing.pageEnd)
                    ) {
                        val info = state.inviteInfo
                        // The code comes from the validated inviteCode rather than the raw info,
                        // and a null info yields an empty code and link.
                        InviteHeroCard(
                            code = inviteCode.orEmpty(),
                            link = info?.link.orEmpty(),
                            onPoster = { showDetail = true },
                            onShareLink = shareInvite,
                            onCopy = { clipboard.setText(AnnotatedString(it)) }
                        )

                        AppCard(tag = "invite-screen.invite-screen.card") {
                            AppText("好友进展", color = resources.text, style = AppTheme.typography.title)
                            // Each stage becomes one row, with the description on the left taking
                            // the free width and the formatted value on the right.
                            info?.stages.orEmpty().forEach { stage ->
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable(onClick = onApply),
                                    horizontalArrangement = Arrangement.spacedBy(AppDimens.gap)
                                ) {
                                    AppText(
                                        stage.describeStat(),
                                        color = resources.subtext,
                                        style = AppTheme.typography.body,
                                        modifier = Modifier.weight(1f)
                                    )
                                    AppText(
                                        stage.formatStatValue(stage.value),
                                        color = resources.accent,
                                        style = AppTheme.typography.body
                                    )
                                }
                            }
                        }

                        AppCard(tag = "invite-screen.invite-screen.card-2") {
                            AppText("已建立推荐关系", color = resources.text, style = AppTheme.typography.title)
                            val relatedUsers = info?.relatedUsers.orEmpty()
                            // An empty or missing related-user list shows a placeholder line
                            // instead of rows.
                            if (relatedUsers.isEmpty()) {
                                AppText(
                                    text = "暂无记录",
                                    style = AppTheme.typography.body,
                                    color = resources.subtext,
                                    modifier = Modifier.padding(vertical = AppDimens.gap)
                                )
                            } else {
                                relatedUsers.forEach { item ->
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clickable(onClick = onOpenDetail)
                                            .padding(vertical = AppDimens.gap),
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(AppDimens.gap)
                                    ) {
                                        AppText(
                                            item.maskedId,
                                            color = resources.text,
                                            style = AppTheme.typography.body,
                                            modifier = Modifier.weight(1f)
                                        )
                                        InviteStatus(item)
                                    }
                                }
                            }
                        }

                        // This only opens the confirm dialog; onOpenWechatLogin runs only if the
                        // user confirms there.
                        AppButton(
                            text = "微信登录后领取",
                            onClick = { showWechatLoginGuide = true },
                            variant = ButtonVariant.Quiet
                        )
                        AppButton(
                            text = "重新同步",
                            onClick = onRetry,
                            variant = ButtonVariant.Quiet
                        )
                    }
                }
            }
        }
    }

    // The dialogs are composed after the Column, so they are added on top of the page content.
    if (showRules) {
        AppDialog(
            title = "邀请规则",
            onDismiss = { showRules = false },
            content = {
                AppText(
                    text = rulesText,
                    color = resources.subtext,
                    style = AppTheme.typography.bodyLarge
                )
            },
            buttons = {
                AppButton(text = "我知道了", onClick = { showRules = false })
            },
            tag = "invite-screen.invite-screen.dialog"
        )
    }

    if (showWechatLoginGuide) {
        // The app name is read when the dialog composes and inserted into the message.
        val appName = AppInfo.appName()
        AppConfirmDialog(
            title = "微信登录后继续",
            message = "登录后保留当前账户、${appName}和全部记录。",
            onConfirm = {
                showWechatLoginGuide = false
                onOpenWechatLogin()
            },
            onCancel = { showWechatLoginGuide = false },
            confirmText = "去登录",
            cancelText = "稍后"
        )
    }
}

@Composable
private fun InviteHeroCard(
    code: String,
    link: String,
    onPoster: () -> Unit,
    onShareLink: () -> Unit,
    onCopy: (String) -> Unit
) {
    val resources = AppTheme.colors
    val content = LocalResourceBundle.current.get("invite")
    // Keyed on link, so the bitmap is rebuilt only when the link changes, not on every
    // recomposition.
    val qrBitmap = remember(link) { qrCodeToBitmap(link).asImageBitmap() }
    // A bundle value of "compact" shrinks the image from 186 dp to 128 dp; any other value keeps
    // the larger size.
    val compactStyle = content.getText("code_style") == "compact"
    AppCard(tag = "invite-screen.invite-hero-card.card", verticalArrangement = Arrangement.spacedBy(AppDimens.cardGap)) {
        AppText("把好日常，分享给朋友", color = resources.text, style = AppTheme.typography.title)
        AppText(stringResource(R.string.inviteLabel), color = resources.subtext, style = AppTheme.typography.body)
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(AppDimens.gap)
        ) {
            Image(
                bitmap = qrBitmap,
                contentDescription = "完整邀请地址二维码",
                modifier = Modifier.size(if (compactStyle) 128.dp else 186.dp),
                filterQuality = FilterQuality.None
            )
            AppText("我的邀请码", color = resources.subtext, style = AppTheme.typography.body)
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(AppDimens.gap)
            ) {
                AppText(code, color = resources.accent, style = AppTheme.typography.title)
                // Copies whatever code was passed in, which is empty when the caller had no valid
                // code.
                ActionButton(
                    text = "复制",
                    onClick = { onCopy(code) },
                    variant = ButtonVariant.Text,
                    size = ButtonSize.Sm,
                    tag = "invite-screen.invite-hero-card.button"
                )
            }
        }
        AppText(
            "好友打开链接后，可微信登录领取新人奖励并自动建立推荐关系。奖励以实际核验结果为准。",
            color = resources.subtext,
            style = AppTheme.typography.body
        )
        AppButton(
            text = "分享邀请链接",
            onClick = onShareLink
        )
        AppButton(
            text = "生成邀请海报",
            onClick = onPoster,
            variant = ButtonVariant.Outline
        )
        AppButton(
            text = "复制邀请链接",
            onClick = { onCopy(link) },
            variant = ButtonVariant.Quiet
        )
    }
}

/**
 * Tags are chosen independently: pendingCount 2 and joinedCount 0 gives only the warn tag, both
 * positive gives two tags, and both zero or negative gives only the muted tag.
 */
@Composable
fun InviteStatus(invitee: InviteeItem) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(AppDimens.gap),
        verticalAlignment = Alignment.Top
    ) {
        if (invitee.pendingCount > 0) {
            AppTag("待解锁", AppColor.Warn, tag = "invite-screen.invite-status.tag")
        }
        if (invitee.joinedCount > 0) {
            AppTag("已到账", AppColor.Success, tag = "invite-screen.invite-status.tag-2")
        }
        if (invitee.pendingCount <= 0 && invitee.joinedCount <= 0) {
            AppTag("已加入", AppColor.Muted, tag = "invite-screen.invite-status.tag-3")
        }
    }
}

/**
 * Only the two money-like condition types use formatAmount; for example, an "ACTIVE_DAYS" stage
 * with value 5 goes through formatCount(5).
 */
fun InviteStage.formatStatValue(value: Int): String =
    if (conditionType == "EARNING_TOTAL" || conditionType == "AD_REVENUE") formatAmount(value) else formatCount(value)

/**
 * Five known condition types get fixed phrases, and the two money-like types format the threshold
 * as an amount followed by the app name. Any other type falls back to the server-provided
 * conditionText followed by the raw threshold.
 */
fun InviteStage.describeStat(): String =
    when (conditionType) {
        "INVITE_COUNT" -> "我累计邀请 $threshold 人"
        "EARNING_TOTAL" -> "好友累计入账 ${formatAmount(threshold)} ${AppInfo.appName()}"
        "TASK_COUNT" -> "好友完成 $threshold 个任务"
        "ACTIVE_DAYS" -> "好友活跃 $threshold 天"
        "AD_REVENUE" -> "好友累计广告奖励 ${formatAmount(threshold)} ${AppInfo.appName()}"
        else -> "$conditionText $threshold"
    }

/**
 * As a top-level property it is initialized once, when its file class is first loaded, so the app
 * name is fixed at that moment and is not re-read when the dialog composes.
 */
private val rulesText = "好友完成活动条件后，由服务端核验并解锁。待解锁金额不计入可用${AppInfo.appName()}；邀请为单层关系，仅展示必要的昵称、头像与活动进度。实际奖励以当前活动规则为准。"

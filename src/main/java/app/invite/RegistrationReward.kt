/*
 * Shows a registration reward dialog driven by a RewardClaimController, and composes it only while
 * an exclusive handle from the event log is held. The host re-syncs reward status while it is
 * visible, enabled and resumed. It also schedules a dismiss-and-resync at the claim's expiry and
 * queries claim status whenever the controller reports that a retry is needed. The dialog reads
 * the controller's claim state, loading flag and message to choose its wording, amount card and
 * button labels, and sends clicks back to claim or dismiss. Each time the handle is taken or
 * released, the change is reported to the caller through onVisibilityChanged.
 */
package app.invite

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import app.ui.components.AppIconButton
import app.ui.components.AppBlockButton
import app.ui.components.AppIcons
import app.ui.components.AppText
import app.ui.components.ButtonStyle
import app.ui.components.ConfiguredIcon
import app.ui.components.CallbackEffect
import app.ui.components.formatPlain
import app.startup.AppContainer
import ads.core.AdSessionGate
import app.ui.LocalBrandStyle
import app.model.headerPage
import app.config.CurrencyUnit
import app.ui.theme.AppTheme
import app.ui.components.amountStyle
import app.util.DateFormatter

/**
 * Rebuilds everything from controller state on each recomposition. Status "HELD" beats
 * "UNAVAILABLE", which beats isClaimable, which beats the default welcome. A held claim that is
 * also claimable therefore shows the review wording.
 */
@Composable
fun RegistrationRewardDialog(
    claimController: RewardClaimController,
) {
    val colors = AppTheme.colors
    val style = LocalBrandStyle.current.headerPage
    val claim = claimController.claimState
    // When claim is null both flags are false, so the title and body fall through to the
    // isClaimable or default branches.
    val isHeld = claim?.status == "HELD"
    val isUnavailable = claim?.status == "UNAVAILABLE"
    val title = when {
        isHeld -> "注册奖励待复核"
        isUnavailable -> "注册奖励不可领取"
        claimController.isClaimable -> "正在确认领取结果"
        else -> "注册成功，欢迎加入"
    }
    // Caps the card at 90% of the screen height, so an 800dp screen gives 720dp; content taller
    // than that scrolls inside the Column.
    val maxHeight = LocalConfiguration.current.screenHeightDp.dp * 0.9f
    // Back press dismisses only while not loading, and outside taps never dismiss. With the
    // platform default width off, the outer Box padding and the 360dp cap set the width.
    Dialog(
        onDismissRequest = claimController::dismiss,
        properties = DialogProperties(
            dismissOnBackPress = !claimController.isLoading,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Keyed on Unit, so markShown runs once each time the dialog enters composition, not on
        // every recomposition.
        LaunchedEffect(Unit) {
            claimController.markShown()
        }
        Box(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier
                    .widthIn(max = 360.dp)
                    .fillMaxWidth()
                    .heightIn(max = maxHeight)
                    .background(colors.dialogBackground, RoundedCornerShape(style.dimen("hero_radius").dp)),
            ) {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    ConfiguredIcon(AppIcons.reward(), null, Modifier.size(56.dp), tint = colors.accent)
                    AppText("新用户专享 · 注册奖励", color = colors.accent, style = AppTheme.type.label)
                    AppText(title, color = colors.textPrimary, style = AppTheme.type.title, textAlign = TextAlign.Center)
                    val body = when {
                        isHeld -> "奖励尚未入账，请等待平台复核"
                        isUnavailable -> "已过领取有效期或当前不符合领取条件"
                        claimController.isClaimable -> "暂未收到明确结果，请先查询领取记录"
                        else -> "送你一份注册见面礼"
                    }
                    AppText(
                        text = body,
                        color = colors.textSecondary,
                        style = AppTheme.type.body,
                        textAlign = TextAlign.Center,
                    )
                    // The amount card needs a positive amount and a status other than unavailable.
                    // A held claim still shows its amount, labelled as pending review rather than
                    // claimable.
                    if (claim != null && claim.amount > 0 && !isUnavailable) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(colors.cardBackground, RoundedCornerShape(style.dimen("card_radius").dp))
                                .padding(16.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Top,
                        ) {
                            AppText(
                                text = if (isHeld) "待复核奖励" else "可领取奖励",
                                color = colors.textSecondary,
                                style = AppTheme.type.label,
                            )
                            AppText(
                                text = formatPlain(claim.amount),
                                color = colors.accent,
                                style = amountStyle(AppTheme.type.display).copy(fontSize = 40.sp, lineHeight = 50.sp),
                                textAlign = TextAlign.Center,
                            )
                            AppText(
                                text = CurrencyUnit.text(),
                                color = colors.accent,
                                style = AppTheme.type.label,
                            )
                            AppText(
                                text = "注册后 24 小时内有效，每位新用户限领一次",
                                color = colors.textSecondary,
                                style = AppTheme.type.label,
                            )
                        }
                    }
                    // A non-null message2 is shown below the card and also switches the primary
                    // button to the retry label.
                    claimController.message2?.let {
                        AppText(it, color = colors.textSecondary, style = AppTheme.type.label, textAlign = TextAlign.Center)
                    }
                    // Label precedence is loading, then held/unavailable acknowledgement, then the
                    // query label when isClaimable, then retry when a message exists, else claim
                    // now. The click only separates held/unavailable (dismiss) from all other
                    // cases (claim), so the query and retry labels also call claim.
                    AppBlockButton(
                        text = when {
                            claimController.isLoading -> "正在处理…"
                            isHeld || isUnavailable -> "我知道了"
                            claimController.isClaimable -> "查询领取结果"
                            claimController.message2 != null -> "重新领取"
                            else -> "立即领取"
                        },
                        onClick = {
                            if (isHeld || isUnavailable) claimController.dismiss() else claimController.claim()
                        },
                        enabled = !claimController.isLoading,
                        loading = claimController.isLoading,
                    )
                    // Held or unavailable claims get only the acknowledge button, with no option
                    // to defer.
                    if (!isHeld && !isUnavailable) {
                        AppBlockButton(
                            text = "稍后领取",
                            onClick = claimController::dismiss,
                            enabled = !claimController.isLoading,
                            style = ButtonStyle.Text,
                        )
                    }
                    AppText(
                        text = "超过 24 小时未领取视为放弃",
                        color = colors.textSecondary,
                        style = AppTheme.type.label,
                        textAlign = TextAlign.Center,
                    )
                }
                // Declared after the Column in the same Box, so it draws over the scrolling
                // content in the top-end corner. Like the other dismiss paths, it is disabled
                // while loading.
                AppIconButton(
                    icon = AppIcons.close(),
                    contentDescription = "关闭注册奖励弹窗",
                    onClick = { claimController.dismiss() },
                    modifier = Modifier.align(Alignment.TopEnd),
                    enabled = !claimController.isLoading,
                )
            }
        }
    }
}

/**
 * Decides when the dialog may appear and keeps reward status in step with lifecycle, visibility
 * and expiry.
 */
@Composable
fun RegistrationRewardHost(
    container: AppContainer,
    controller: RewardClaimController,
    visible: Boolean,
    enabled: Boolean,
    onVisibilityChanged: (Boolean) -> Unit,
) {
    val eventLog = container.eventLog
    val lifecycleOwner = LocalLifecycleOwner.current
    // Recomputes whenever the lifecycle state changes, so leaving RESUMED turns off the syncs, the
    // retries and the lease below.
    val resumed = lifecycleOwner.lifecycle.currentStateFlow
        .collectAsStateWithLifecycle()
        .value
        .isAtLeast(Lifecycle.State.RESUMED)
    val eventInFlight by eventLog.inFlight().collectAsStateWithLifecycle()
    // Holds the handle returned by eventLog.acquire(). The dialog is composed only while this is
    // non-null, and keying on controller gives a new controller a fresh, empty lease.
    val visibilityLease = remember(controller) { mutableStateOf<AdSessionGate.ExclusiveHandle?>(null) }
    // Syncs when the host enters composition and again whenever any key changes, but only while
    // visible, enabled and resumed all hold.
    LaunchedEffect(controller, visible, enabled, resumed) {
        if (visible && enabled && resumed) controller.syncRewardStatus()
    }
    // Repeats the same guarded sync whenever CallbackEffect fires.
    CallbackEffect {
        if (visible && enabled && resumed) controller.syncRewardStatus()
    }
    // Once the claim window expires, close the dialog and refresh the reward status.
    LaunchedEffect(controller.claimState?.expiresAt) {
        // A missing or unparseable expiresAt gives null and nothing is scheduled. Past times clamp
        // to zero, so an already expired claim is dismissed at once; an expiry 5000ms ahead waits
        // 5000ms. A new expiresAt cancels the pending wait and starts a new one.
        val expiresAt = DateFormatter.parseInstant(controller.claimState?.expiresAt)?.toEpochMilli()
        if (expiresAt != null) {
            val delayMills = (expiresAt - System.currentTimeMillis()).coerceAtLeast(0L)
            delay(delayMills)
            controller.dismiss()
            controller.syncRewardStatus()
        }
    }
    // Queries only while no event is in flight, so it never overlaps one. Keying on claimState
    // rechecks needsClaimRetry after each state change.
    LaunchedEffect(controller.claimState, visible, resumed, eventInFlight) {
        if (visible && resumed && !eventInFlight && controller.needsClaimRetry()) {
            controller.queryClaimStatus()
        }
    }
    DisposableEffect(
        controller.resultPending,
        visible,
        resumed,
        eventInFlight,
    ) {
        // A handle is acquired only when a result is pending, the host is visible and resumed, and
        // no event is in flight; in every other case it is null.
        val handle = if (
            controller.resultPending &&
            visible &&
            resumed &&
            !eventInFlight
        ) {
            eventLog.acquire()
        } else {
            null
        }
        visibilityLease.value = handle
        // The caller is told visible only when a handle was actually obtained.
        onVisibilityChanged(handle != null)
        // When any key changes, the old handle is closed and false is reported before the effect
        // runs again and perhaps reacquires. The caller can therefore see false and then true in
        // quick succession.
        onDispose {
            handle?.close()
            visibilityLease.value = null
            onVisibilityChanged(false)
        }
    }
    // Reading the lease state here makes the dialog appear and disappear as the handle is acquired
    // and released.
    if (visibilityLease.value != null) {
        RegistrationRewardDialog(controller)
    }
}

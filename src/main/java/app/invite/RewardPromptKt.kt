/*
 * Shows a new-user invite reward dialog and decides when it may appear. NewUserRewardPromptHost
 * watches the stored code and reward version, the lifecycle, the event log's visibility flow and
 * the caller's flags. When all of them allow it, the host syncs the profile and keeps any returned
 * reward as pending state. A second effect then takes an exclusive handle from the event log, and
 * NewUserRewardPrompt is composed only while that handle is held. Dismissing or claiming clears
 * the pending reward, which closes the handle and reports the prompt as hidden.
 */
package app.invite

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ads.core.AdSessionGate
import app.config.CurrencyUnit
import app.model.NewUserReward
import app.startup.AppContainer
import app.startup.LoadResult
import app.util.DateFormatter
import app.ui.components.AppBlockButton
import app.ui.components.AppIcons
import app.ui.components.AppText
import app.ui.components.AppIconButton
import app.ui.components.ButtonStyle
import app.ui.components.ConfiguredIcon
import app.ui.components.formatPlain
import app.ui.LocalBrandStyle
import app.model.headerPage
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens
import app.ui.components.TextStyles

/**
 * Renders the reward card in a dialog. Back press calls onDismiss but a tap outside does not, and
 * onShown fires once when the dialog content first enters composition.
 */
@Composable
fun NewUserRewardPrompt(reward: NewUserReward, onShown: () -> Unit, onDismiss: () -> Unit, onClaim: () -> Unit) {
    val colors = AppTheme.colors
    val typography = AppTheme.type
    val radius = LocalBrandStyle.current.headerPage.dimen("card_radius").dp
    val brandStyle = LocalBrandStyle.current.headerPage
    // Caps the dialog at 90% of the screen height, so an 800dp screen gives 720dp. The scrolling
    // column below stays inside this height on short screens.
    val maxDialogHeight = (LocalConfiguration.current.screenHeightDp * 0.9f).dp
    // usePlatformDefaultWidth is off, so the width comes from the padded full-width Box and the
    // 360dp cap instead of the platform default.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = false, usePlatformDefaultWidth = false)) {
        LaunchedEffect(Unit) { onShown() }
        Box(modifier = Modifier.fillMaxWidth().padding(horizontal = SizeTokens.spaceL), contentAlignment = Alignment.Center) {
            Box(
                modifier = Modifier.widthIn(max = 360.dp).fillMaxWidth().heightIn(max = maxDialogHeight).background(colors.surface, RoundedCornerShape(brandStyle.dimen("hero_radius").dp)),
                contentAlignment = Alignment.TopStart,
            ) {
                // The 32dp top padding keeps the content clear of the close button that overlays
                // the top-end corner.
                Column(
                    modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(start = SizeTokens.spaceL, top = 32.dp, end = SizeTokens.spaceL, bottom = SizeTokens.spaceL),
                    verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceS),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(modifier = Modifier.size(64.dp).background(colors.card, RoundedCornerShape(radius)), contentAlignment = Alignment.Center) {
                        ConfiguredIcon(imageVector = AppIcons.gift, contentDescription = null, modifier = Modifier.size(36.dp), tint = colors.textPrimary)
                    }
                    AppText("邀请专享 · 待领取", style = typography.title, color = colors.textPrimary)
                    AppText("有一份邀请奖励等你领取", style = typography.body, color = colors.primary, textAlign = TextAlign.Center, modifier = Modifier.semantics { heading() })
                    AppText("填写好友的 8 位邀请码\n绑定推荐人后，按规则领取奖励", style = typography.caption, color = colors.textSecondary, textAlign = TextAlign.Center)
                    Column(
                        modifier = Modifier.fillMaxWidth().background(colors.card, RoundedCornerShape(radius)).border(1.dp, colors.border, RoundedCornerShape(radius)).padding(SizeTokens.spaceM),
                        verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceXs),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        AppText("邀请奖励", style = typography.title, color = colors.textSecondary)
                        Row(horizontalArrangement = Arrangement.spacedBy(SizeTokens.spaceXs), verticalAlignment = Alignment.Bottom) {
                            // weight with fill = false lets a long amount shrink, so the currency
                            // symbol keeps its room in the row instead of being pushed out.
                            AppText(text = reward.amount.formatPlain(), style = TextStyles.applyAppFont(typography.display).copy(fontSize = 36.sp, lineHeight = 46.sp), color = colors.textPrimary, textAlign = TextAlign.Center, modifier = Modifier.weight(1f, fill = false))
                            AppText(CurrencyUnit.symbol, style = typography.title, color = colors.textPrimary, modifier = Modifier.padding(bottom = SizeTokens.spaceXxs))
                        }
                        val expiresAt = reward.expiresAt
                        // A null expiry shows the no-time-limit text. Otherwise the formatted date
                        // goes into the claim-before sentence.
                        AppText(if (expiresAt == null) "当前领取入口不限时" else "请于 " + DateFormatter.format(expiresAt) + " 前领取", style = typography.title, color = colors.textSecondary, textAlign = TextAlign.Center)
                    }
                    AppBlockButton(text = "去领取邀请奖励", onClick = onClaim)
                    AppBlockButton(text = "先逛逛", onClick = onDismiss, style = ButtonStyle.Text)
                    AppText(text = "邀请码仅可绑定一次，绑定后不可更改。\n奖励以实际发放结果为准。", style = typography.title, color = colors.textSecondary, textAlign = TextAlign.Center)
                }
                // Placed after the Column in the Box, so it draws on top of the scrolling content.
                AppIconButton(icon = AppIcons.close, contentDescription = "关闭邀请奖励提醒", onClick = onDismiss, modifier = Modifier.align(Alignment.TopEnd))
            }
        }
    }
}

/**
 * Owns the pending reward and the exclusive handle, and composes the prompt only when both are
 * present. onVisibilityChanged reports whether the handle is currently held.
 */
@Composable
fun NewUserRewardPromptHost(container: AppContainer, isActive: Boolean, canShow: Boolean, onVisibilityChanged: (Boolean) -> Unit, onClaim: () -> Unit) {
    val appVersion by container.storage.rewardVersion().collectAsStateWithLifecycle()
    val code = container.storage.currentCode()
    val lifecycleState by LocalLifecycleOwner.current.lifecycle.currentStateFlow.collectAsState()
    val resumed = lifecycleState.isAtLeast(Lifecycle.State.RESUMED)
    val visible by container.eventLog.visibleFlow().collectAsStateWithLifecycle()
    // Both states are keyed on code and appVersion, so a new code or version drops any old reward
    // and handle.
    var pendingReward by remember(code, appVersion) { mutableStateOf<NewUserReward?>(null) }
    var exclusiveHandle by remember(code, appVersion) { mutableStateOf<AdSessionGate.ExclusiveHandle?>(null) }

    // Restarts whenever any gate changes. Clearing pendingReward first means a stale reward never
    // outlives the conditions that allowed it. A change to canShow reaches the DisposableEffect
    // only through this reset, because canShow is not one of that effect's keys.
    LaunchedEffect(code, appVersion, isActive, canShow, resumed, visible) {
        pendingReward = null
        // Leaves nothing pending in any of these cases: the host is inactive or not allowed to
        // show, the screen is not resumed, the visibility flow is true, there is no code, or
        // storage holds the code.
        if (!isActive || !canShow || !resumed || visible || code == null || container.storage.isHeld(code)) return@LaunchedEffect
        val result = container.sessionService.syncProfile()
        // Ignore the result if the code or version changed while loading.
        if (container.storage.currentCode() == code && container.storage.currentVersion() == appVersion && result is LoadResult.Success) {
            // Set only when a successful load still matches the code and version read after the
            // suspend. A failed load leaves the reward null.
            pendingReward = result.value.newUserReward
        }
    }

    // pendingReward is a key, so clearing it on dismiss or claim disposes the running effect. That
    // closes the handle and reports false before the next run starts.
    DisposableEffect(
        pendingReward,
        code,
        appVersion,
        isActive,
        resumed,
        visible,
    ) {
        // Takes the exclusive handle only while a reward waits, the host is active, the lifecycle
        // is resumed and the visibility flow is false.
        val handle = if (pendingReward != null && isActive && resumed && !visible) {
            container.eventLog.acquireExclusive()
        } else {
            null
        }
        exclusiveHandle = handle
        // Reports true only when a handle was actually taken, so the caller sees false whenever
        // any gate blocks.
        onVisibilityChanged(handle != null)
        onDispose {
            // Runs on every key change and when the host leaves composition, so one handle is
            // never carried across runs.
            handle?.close()
            exclusiveHandle = null
            onVisibilityChanged(false)
        }
    }

    // Checks isActive and resumed again during composition. Composition runs before the effects
    // react to a change, so this hides the dialog at once when either one turns false.
    if (exclusiveHandle != null && isActive && resumed) pendingReward?.let { reward ->
        NewUserRewardPrompt(
            reward = reward,
            onShown = { if (code != null) container.storage.acknowledge(code) },
            onDismiss = { pendingReward = null },
            onClaim = {
                pendingReward = null
                onClaim()
            },
        )
    }
}

/*
 * Renders the body of the referrer-binding card from a ReferrerBindingState and forwards edits and
 * button presses to the caller's callbacks. The loading, busy and verifyRequired flags decide
 * which controls are enabled. The main button either binds directly or sets the confirmation flag
 * that the screen owns.
 */
package app.invite

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.ui.components.AppBlockButton
import app.ui.components.AppButton
import app.ui.components.AppText2
import app.ui.components.AppTextField
import app.ui.components.ButtonStyle
import app.ui.components.NoticeBar
import app.ui.theme.AppTheme

@Composable
internal fun ColumnScope.ReferrerBindingCardContent(
    state: ReferrerBindingState,
    onCode: (String) -> Unit,
    onBind: () -> Unit,
    onRetry: () -> Unit,
    onLogout: () -> Unit,
    warningState: MutableState<Boolean>,
) {
    AppText2.text(
        "确认推荐关系",
        color = AppTheme.colors.textPrimary,
        style = AppTheme.type.title,
    )

    AppText2.text(
        "绑定推荐人，继续使用",
        color = AppTheme.colors.textSecondary,
        style = AppTheme.type.body,
    )
    NoticeBar(
        text = "当前账号需绑定推荐人后继续使用，请填写推荐人的 8 位邀请码。绑定后不可更换。",
    )

    Spacer(Modifier.height(16.dp))
    // Editing is locked while loading, while a submit is in flight, and when only the result is
    // left to verify, so the code cannot change under a pending bind.
    AppTextField(
        state.code,
        onCode,
        placeholder = "8 位邀请码",
        label = "推荐人邀请码",
        keyboardType = KeyboardType.Number,
        enabled = !state.loading && !state.busy && !state.verifyRequired,
    )

    Spacer(Modifier.height(16.dp))
    state.error?.let { NoticeBar(it) }
    if (state.error != null) Spacer(Modifier.height(12.dp))

    // Enabled only when idle and isValidInviteCode accepts the code; unlike the field,
    // it stays enabled under verifyRequired so the check can still run.
    AppBlockButton(
        when {
            // Labels follow priority order, so with loading and busy both true the loading label
            // wins.
            state.loading -> "正在核对…"
            state.busy -> "正在提交…"
            state.verifyRequired -> "核对绑定结果"
            else -> "核对邀请码并继续"
        },
        onClick = {
            // When only the result needs verifying, bind directly; otherwise ask for confirmation first.
            if (state.verifyRequired) onBind()
            else warningState.value = true
        },
        enabled = !state.loading && !state.busy && isValidInviteCode(state.code),
    )
    AppButton("重新核对", onRetry, style = ButtonStyle.Text, enabled = !state.loading && !state.busy)
    // Logout stays available during loading, unlike retry, and is blocked only while busy.
    AppButton("退出当前账号", onLogout, style = ButtonStyle.Text, enabled = !state.busy)
}

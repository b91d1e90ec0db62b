/*
 * Takes the share URL from the invite of InviteState and passes it, along with code and
 * message, to InvitePosterUtils.
 */
package app.invite

import android.content.Context
import androidx.compose.runtime.MutableState
import app.ui.components.NotifyState

/** 分享邀请海报；失败时提示错误，最后复位 generating 状态。 */
internal suspend fun shareInviteCoroutine(
    context: Context,
    code: String,
    message: String,
    state: InviteState,
    notify: NotifyState,
    generating: MutableState<Boolean>
) {
    try {
        val invite = state.invite
        // A null invite or a null URL throws here, so the catch shows this text as the
        // notification.
        val url = invite?.shareUrl ?: throw IllegalStateException("邀请分享地址暂不可用")
        shareInvitePoster(context, code, message, url)
    } catch (e: Exception) {
        notify.show(e.message ?: "海报分享失败，请重试")
    } finally {
        setPanelFlag(generating, false)
    }
}

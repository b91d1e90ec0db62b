/*
 * Builds the main invite list item, stacking an optional error notice, then either the invite code
 * card or a status card, then the summary, guide and records header in a fixed top-to-bottom
 * order. Toggle and copy handlers write shared MutableState flags owned by the caller, and users
 * who are not identified are sent to the login prompt instead of the QR or records view.
 */
package app.invite

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Dp
import app.model.JsonReader
import app.ui.LocalBrandStyle
import app.ui.components.AppCard
import app.ui.components.ErrorRetry
import app.ui.components.NotifyState
import app.ui.components.sectionHeader
import app.ui.theme.AppColors
import app.ui.theme.AppTheme

class InviteContent(
    private val state: InviteState,
    private val inviteCode: String?,
    private val onRetry: () -> Unit,
    private val friendsExpanded: MutableState<Boolean>,
    private val clipboard: ClipboardManager,
    private val notify: NotifyState,
    private val onAction: () -> Unit,
    private val jsonReader: JsonReader,
    private val qrShown: MutableState<Boolean>,
    private val loginPromptShown: MutableState<Boolean>,
    private val colors: AppColors
) {

    /**
     * Only identified users get the QR flag set; anyone else gets the login prompt flag raised, so
     * one call never sets both flags.
     */
    fun onFriendsToggle(state: InviteState, qrShown: MutableState<Boolean>, loginPromptShown: MutableState<Boolean>) {
        if (state.isIdentified) qrShown.setQrFlag(true) else loginPromptShown.setLoginPromptShown(true)
    }

    /**
     * Mirrors onFriendsToggle, but for identified users it raises the records flag held in
     * friendsExpanded.
     */
    fun onRecordsToggle(state: InviteState, friendsExpanded: MutableState<Boolean>, loginPromptShown: MutableState<Boolean>) {
        if (state.isIdentified) friendsExpanded.setRecordsFlag(true) else loginPromptShown.setLoginPromptShown(true)
    }

    /**
     * The clipboard is written before the notice is shown, so the message appears only if setText
     * returns without throwing.
     */
    fun copyInviteCode(clipboard: ClipboardManager, notify: NotifyState, it: String) {
        clipboard.setText(AnnotatedString(it))
        notify.show("邀请码已复制")
    }

    @Composable
    fun renderContent(scope: LazyItemScope) {
        Column {
            val errorMessage = state.errorMessage
            // Copying to a local lets the null check smart-cast, and the notice sits above the
            // code card and reuses the same retry callback.
            if (errorMessage != null) {
                ErrorRetry(onRetry, message = errorMessage)
            }
            if (inviteCode != null) {
                // The second argument is true only when invite data exists and has a bound
                // inviter; a null invite short-circuits to false through the safe call.
                InviteCodeCard(
                    inviteCode,
                    state.invite?.boundInviter != null,
                    { onFriendsToggle(state, qrShown, loginPromptShown) },
                    onRetry,
                    { onRecordsToggle(state, friendsExpanded, loginPromptShown) },
                    { copyInviteCode(clipboard, notify, it) }
                )
            } else {
                // Without a code, the status card's content uses the AppCard's column scope and
                // receives the same retry callback as the error notice.
                AppCard(testTag = "invite-screen.invite-screen.card-2") {
                    InviteStatusCard(state, colors, onRetry).renderCard(this)
                }
            }
            // Screen-specific gap, falling back to the default section gap
            Spacer(
                Modifier.height(
                    Dp(
                        LocalBrandStyle.current.screen("invite")
                            .dimenOr("section_gap", LocalBrandStyle.current.defaults.dimen("section_gap"))
                    )
                )
            )
            // The summary receives the raw, possibly null invite, along with the same onAction
            // that the records header below also uses.
            InviteSummary(
                invite = state.invite,
                bound = state.isIdentified,
                onViewProgress = onAction
            )
            Spacer(Modifier.height(AppTheme.spacing.medium))
            InviteGuide()
            Spacer(Modifier.height(AppTheme.spacing.medium))
            sectionHeader(
                title = jsonReader.readString("records_title"),
                desc = "邀请进度",
                action = onAction
            )
        }
    }

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        renderContent(scope)
    }
}

/*
 * Renders the invite screen's column from an InviteUiState: an optional error banner, a code card
 * whose form depends on which codes are present, an optional hint, two stat tiles and the invitee
 * records section. The caller supplies the callbacks and the two MutableState flags. render is a
 * ColumnScope extension because the tiles use weight. Opening the dialog only sets the shared flag
 * through a companion helper, and copying puts text on the clipboard and then shows a
 * confirmation.
 */
package app.invite

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

import app.config.LocalResourceBundle

import app.info.AppInfo

import app.model.JsonFields

import app.theme.AppColors
import app.theme.AppDimens
import app.theme.AppTheme

import app.ui.components.AppButton
import app.ui.components.AppIcons
import app.ui.components.AppMessageState
import app.ui.components.AppText
import app.ui.components.CurrencyFormatter
import app.ui.components.DividerHelper
import app.ui.components.SectionHeader

private class InviteScreenColumn(
    private val state: InviteUiState,
    private val inviteCode: String?,
    private val onShare: () -> Unit,
    private val clipboardManager: ClipboardManager,
    private val messageState: AppMessageState,
    private val fields: JsonFields,
    private val onRecordsClick: () -> Unit,
    private val onDismiss: () -> Unit,
    private val dialogVisible: MutableState<Boolean>,
    private val colors: AppColors,
    private val onRequest: () -> Unit,
    private val loadingState: MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.render() {
        state.error?.let { DividerHelper.ErrorMessage(onDismiss, message = it) }
        val invite = state.invite
        // Invitees are used only once state.loaded is true; before that, or with a null invite or
        // list, the list is empty and the empty card is shown.
        val invitees = if (state.loaded) (state.invite?.invitees ?: emptyList()) else emptyList()
        val code = inviteCode
        // There are three cases. If both the local inviteCode and invite.code are non-null, the
        // hero card gets share, dialog and copy actions. If only the local code exists, say "X"
        // with invite null, the plain code row is shown. Otherwise the request card is shown.
        if (code != null && invite?.code != null) InviteHeroCard(code, invite.code!!, onShare, { showDialog(dialogVisible) }, { copyText(clipboardManager, messageState, it) }) else if (code != null) AppButton.Card(testTag = "invite-screen.invite-screen.card", verticalArrangement = Arrangement.spacedBy(AppDimens.cardContentSpacing())) {
            InviteCodeCardRow(colors, code, clipboardManager, messageState, onDismiss)
        } else AppButton.Card(testTag = "invite-screen.invite-screen.card-2") {
            InviteRequestCardContent(colors, state, onRequest, loadingState)
        }
        state.hint?.let { hint ->
            AppText.Text(hint, Modifier.padding(top = AppDimens.hintTopPadding()), colors.hintColor(), style = AppTheme.typography().caption())
        }
        // Section gap of the "invite" screen, falling back to the default section gap
        Spacer(Modifier.height(LocalResourceBundle.current.screen("invite").dimenOr("section_gap", LocalResourceBundle.current.defaults().dimen("section_gap")).dp))
        Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing().tileGap()), verticalAlignment = Alignment.Top) {
            // Shows "—" before loading, and also after loading when the invite or its count is
            // null.
            SectionHeader.StatTile("已邀请", if (state.loaded) invite?.count?.toString() ?: "—" else "—", Modifier.weight(1f), AppIcons.invited(), "人")
            // The amount is formatted only when loaded with a non-null invite; in every other case
            // the elvis falls back to "—".
            SectionHeader.StatTile("累计已解锁", (if (state.loaded) invite?.let { CurrencyFormatter.format(it.amount) } else null) ?: "—", Modifier.weight(1f), AppIcons.unlocked(), AppInfo.unitLabel().toString())
        }
        Spacer(Modifier.height(AppTheme.spacing().blockGap()))
        SectionHeader.Header(fields.getText("records_title"), action = "邀请进度", onActionClick = onRecordsClick)
        // The list card uses zero content padding, which leaves spacing to the invitee rows.
        if (invitees.isEmpty()) AppButton.Card(testTag = "invite-screen.invite-screen.card-3") { EmptyInviteCardContent(colors, inviteCode) } else AppButton.Card(testTag = "invite-screen.invite-screen.card-4", contentPadding = PaddingValues(0.dp)) {
            InviteeListCardContent(invitees, colors)
        }
        // The same screen gap as above, repeated after the records card.
        Spacer(Modifier.height(LocalResourceBundle.current.screen("invite").dimenOr("section_gap", LocalResourceBundle.current.defaults().dimen("section_gap")).dp))
    }

    companion object {
        /**
         * Only sets the flag to true; nothing in this class sets it back to false.
         */
        private fun showDialog(dialogVisible: MutableState<Boolean>) = setFlagValue(dialogVisible, true)

        /**
         * The clipboard is written before the message, so the confirmation follows the copy.
         */
        private fun copyText(clipboardManager: ClipboardManager, messageState: AppMessageState, text: String) {
            clipboardManager.setText(AnnotatedString(text))
            messageState.show("已复制")
        }
    }
}

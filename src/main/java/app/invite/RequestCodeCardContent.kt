/*
 * Prompts the user to request an invite code with a title, an explanation, a spacer and one action
 * button. The button's label, enabled state and loading indicator all follow buttonStyle's
 * requesting flag. A click calls onRequest for a signed-in non-guest user, and otherwise passes
 * the requesting state to setDetailVisible with true.
 */
package app.invite

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import app.theme.AppColors
import app.theme.AppDimens
import app.theme.AppTheme

import app.ui.components.ActionButton
import app.ui.components.AppText

class RequestCodeCardContent(
    private val colors: AppColors,
    private val buttonStyle: ButtonStyle,
    private val onRequest: () -> Unit,
    private val requesting: MutableState<Boolean>,
) {

    @Composable
    fun content(scope: ColumnScope) { scope.apply {
        AppText(
            text = "领取专属邀请码",
            style = AppTheme.typography().title(),
            color = colors.textPrimary()
        )
        AppText(
            text = "申请邀请码需要微信登录。",
            style = AppTheme.typography().body(),
            color = colors.textSecondary()
        )
        Spacer(Modifier.height(AppDimens.sectionSpacing()))
        // While buttonStyle reports a request in progress, the label switches and the button below
        // is disabled and shows loading.
        val label = if (buttonStyle.isRequesting()) "申请中…" else "申请我的邀请码"
        ActionButton(
            label = label,
            onClick = remember(buttonStyle, onRequest) {
                {
                    // Only a signed-in, non-guest user can request directly; otherwise flip the state flag.
                    if (buttonStyle.isLoggedIn() && !buttonStyle.isGuest()) {
                        // The requesting flag read for the label comes from buttonStyle, not from
                        // the requesting MutableState passed to this class.
                        onRequest()
                    } else {
                        setDetailVisible(requesting, true)
                    }
                }
            },
            enabled = !buttonStyle.isRequesting(),
            loading = buttonStyle.isRequesting()
        )
    } }

}

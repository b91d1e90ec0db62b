package app.invite

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import app.startup.AppContainer
import app.startup.LoadResult
import app.net.ErrorMessages
import app.ui.components.AppButton
import app.ui.components.AppDialog
import app.ui.components.AppText
import app.ui.components.ButtonStyle
import app.ui.theme.AppTheme
import kotlinx.coroutines.launch

/**
 * Offers to bind the referrer of an invite link the app was opened with. Binding or declining
 * consumes the code, unless the server could not be reached; a server that wants a real login
 * first (20011) sends the user to log in.
 */
@Composable
fun InviteBindDialog(
    container: AppContainer,
    code: String,
    onLogin: () -> Unit,
    onMessage: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    var binding by remember(code) { mutableStateOf(false) }
    AppDialog(
        "绑定邀请人",
        { AppText("邀请码 $code，绑定后你和邀请人都能获得奖励", style = AppTheme.type.body) },
        {
            AppButton("立即绑定", {
                binding = true
                scope.launch {
                    when (val result = container.updateService.bindInvite(code)) {
                        is LoadResult.Success -> {
                            container.inviteLinkResolver.clear()
                            onMessage("邀请人绑定成功")
                        }
                        is LoadResult.Failure -> if (result.error.code == 20011) {
                            onLogin()
                        } else {
                            // A local failure leaves the outcome unknown, so the code stays for another try.
                            if (!result.error.isLocalError()) container.inviteLinkResolver.clear()
                            onMessage(ErrorMessages.format(result.error))
                        }
                    }
                    binding = false
                }
            }, loading = binding)
            AppButton("暂不绑定", container.inviteLinkResolver::clear, style = ButtonStyle.Quiet, enabled = !binding)
        },
    )
}

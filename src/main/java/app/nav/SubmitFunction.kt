package app.nav

import app.ui.settings.LogoutViewModel

internal class SubmitFunction(
    private val target: LogoutViewModel,
) : () -> Unit {
    override fun invoke() {
        target.logout()
    }
}

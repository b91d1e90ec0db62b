/*
 * Accepts invite links and keeps one pending eight-digit code in private SharedPreferences,
 * exposed as a StateFlow. A link must be either the custom scheme with host invite and an empty
 * path, or a web URL matching baseUrl's scheme, host and port on one of two paths. Plain http is
 * allowed only when CurrencyUnit.allowsCleartext() is true. A success updates both prefs and the
 * flow, and clear removes both.
 */
package app.realtime

import android.content.Context
import android.net.Uri
import app.config.CurrencyUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class InviteLinkStore(context: Context) {
    private val prefs = context.getSharedPreferences("pending-invite", Context.MODE_PRIVATE)
    private val codeState = MutableStateFlow(prefs.getString("code", null))
    val code = codeState.asStateFlow()

    fun consumeInviteUrl(urlString: String, baseUrl: String? = null): Boolean {
        val uri = runCatching { Uri.parse(urlString) }.getOrNull() ?: return false
        val customScheme = uri.scheme == CurrencyUnit.deepLinkScheme() && uri.host == "invite" && uri.path.orEmpty().isEmpty()
        val base = baseUrl?.let { Uri.parse(it) }
        val webIntent = base != null &&
            uri.scheme == base.scheme &&
            (uri.scheme == "https" || (CurrencyUnit.allowsCleartext() && uri.scheme == "http")) &&
            uri.host == base.host &&
            uri.port == base.port &&
            uri.path in listOf("/invite.html", "/share/invite") &&
            uri.userInfo == null &&
            uri.fragment == null
        if (!customScheme && !webIntent) return false
        // Only /share/invite reads invite_code; every other accepted form reads code.
        val codeName = if (webIntent && uri.path == "/share/invite") "invite_code" else "code"
        // A repeated or missing parameter is rejected, so ?code=1&code=2 fails rather than picking
        // one.
        if (uri.getQueryParameters(codeName).size != 1) return false
        val candidate = uri.getQueryParameter(codeName) ?: return false
        // Exactly eight digits with no leading zero: 12345678 passes, while 01234567 and 1234567
        // fail.
        if (!Regex("[1-9][0-9]{7}").matches(candidate)) return false
        // apply writes asynchronously, while the flow changes at once.
        prefs.edit().putString("code", candidate).apply()
        codeState.value = candidate
        return true
    }

    fun clear() {
        prefs.edit().remove("code").apply()
        codeState.value = null
    }
}

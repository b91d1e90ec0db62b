/*
 * Signs each request with the session token it was built with (its AppContainer tag, else the
 * session's current one) in the Authorization header, plus the channel; no token, no header.
 */
package app.net

import app.config.CurrencyUnit
import app.realtime.AdSession
import okhttp3.Interceptor
import okhttp3.Response

class SignInterceptor(private val session: AdSession) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val token = request.tag(AppContainer::class.java)?.token ?: session.token.orEmpty()
        val builder = request.newBuilder().header("X-Channel", CurrencyUnit.channel())
        if (token.isNotBlank()) builder.header("Authorization", "Bearer $token")
        return chain.proceed(builder.build())
    }
}

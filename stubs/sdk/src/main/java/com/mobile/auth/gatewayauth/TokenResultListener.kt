/*
 * Stand-in for the Aliyun phone number auth SDK (carrier one-click login, see
 * PhoneNumberAuthHelper): what the login page tells the app. Each call carries a TokenRet as JSON
 * (model.TokenRet.fromJson reads it back).
 */
package com.mobile.auth.gatewayauth

interface TokenResultListener {
    /** Code 600001: the login page is shown; code 600000: the user confirmed, with the token. */
    fun onTokenSuccess(raw: String)

    /** Any failure, e.g. code 600011 (no token). */
    fun onTokenFailed(raw: String)
}

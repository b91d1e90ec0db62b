/*
 * The invite code rules the referrer binding reads, moved here from InviteComponents.kt, which
 * holds the invite page's pieces.
 */
package app.invite

import app.net.ApiException

/**
 * 错误码为 -1 / -2 / -3 时为 true。
 */
fun ApiException.isLocalError(): Boolean = setOf(-1, -2, -3).contains(code)

/**
 * 邀请码格式：首位 1-9，共 8 位数字。
 */
fun isValidInviteCode(code: String): Boolean = Regex("[1-9][0-9]{7}").matches(code)

fun isInviteCode(code: String): Boolean = isValidInviteCode(code)

@JvmName("isInviteCodeText")
fun String.isInviteCode(): Boolean = isValidInviteCode(this)

/** A bind whose outcome is unknown (no usable answer) is checked before another is sent. */
val ApiException.isInviteVerificationRequired: Boolean get() = isLocalError()

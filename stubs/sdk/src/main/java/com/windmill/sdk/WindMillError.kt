/*
 * Stand-in for the Windmill (ToBid) ad SDK (see WindMillAd): the error an ad or the start reports.
 */
package com.windmill.sdk

class WindMillError(
    val errorCode: Int,
    val message: String?,
    val extraErrorCode: Int = 0,
) {
    override fun toString(): String = "WindMillError($errorCode, $message)"

    companion object {
        const val ERROR_INIT = 600100
        const val ERROR_NO_FILL = 600200
        const val ERROR_NOT_READY = 600300
        const val ERROR_PLAY = 600400
    }
}

/*
 * Stand-in for the Aliyun phone number auth SDK (see PhoneNumberAuthHelper): the SDK's logger
 * switch, which the stand-in only remembers.
 */
package com.mobile.auth.gatewayauth

class PnsReporter internal constructor() {
    /** The last value set; nothing is logged either way. */
    var loggerEnabled: Boolean = false
        private set

    fun setLoggerEnable(enable: Boolean) {
        loggerEnabled = enable
    }
}

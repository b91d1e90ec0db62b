/*
 * Stand-in for the Windmill (ToBid) ad SDK (see WindMillAd): the start configuration.
 */
package com.windmill.sdk

class WMAdConfig private constructor(val appId: String?) {
    class Builder {
        private var appId: String? = null

        fun appId(appId: String): Builder = apply { this.appId = appId }

        fun build(): WMAdConfig = WMAdConfig(appId)
    }
}

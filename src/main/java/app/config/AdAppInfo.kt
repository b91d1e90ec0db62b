/*
 * The ad SDK's identity of this build: the media (app) id the SDK is started with. It must equal
 * the appId of the ad config's tobid/android platform. It is the system property app.adMediaId,
 * by default the id the stub server's ad config names.
 */
package app.config

object AdAppInfo {
    fun mediaId(): String = System.getProperty("app.adMediaId", "stand-in-media")
}

/*
 * Holds the listener WindmillAdManager gives the ad SDK for the start of its ad networks; it only
 * logs each network's result.
 */
package ad.banner

import android.util.Log
import com.windmill.sdk.WindMillAd

internal object AppIcons {
    val networkInitListener = WindMillAd.NetworkInitListener { networkName, success ->
        Log.i("ad-sdk", "network=$networkName init=${if (success) "ok" else "failed"}")
    }
}

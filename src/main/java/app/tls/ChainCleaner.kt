/*
 * Declares a hostname-aware step that cleans a certificate chain; the implementation for a given
 * trust manager comes from the current Platform.
 */
package app.tls

import app.platform.Platform
import java.security.cert.Certificate
import javax.net.ssl.X509TrustManager

abstract class ChainCleaner {
    /** Returns the cleaned certificate chain for [hostname]. */
    abstract fun cleanChain(chain: List<Certificate>, hostname: String?): List<Certificate>
    companion object X509Helper {
        fun chainCleanerFor(trustManager: X509TrustManager): ChainCleaner = Platform.get().buildChainCleaner(trustManager)
    }
}

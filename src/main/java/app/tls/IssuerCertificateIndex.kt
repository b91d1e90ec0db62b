/*
 * Groups CA certificates by subject name and finds a certificate's issuer by trying each CA with
 * that name until one's public key verifies the certificate's signature.
 */
package app.tls

import java.security.cert.X509Certificate

/**
 * Looks up the issuing CA certificate of a certificate among the given CA certificates.
 */
class IssuerCertificateIndex(vararg caCerts: X509Certificate) : IssuerIndex {
    val caCertsByIssuer = caCerts.groupBy(X509Certificate::getSubjectX500Principal)
        .mapValues { (_, certs) -> certs.toSet() }

    override fun findIssuer(cert: X509Certificate): X509Certificate? {
        val issuer = caCertsByIssuer[cert.issuerX500Principal]?.firstNotNullOfOrNull { candidate ->
            try {
                // Any exception, including a signature mismatch, skips the candidate, and if none
                // verifies, findIssuer returns null.
                cert.verify(candidate.publicKey)
                candidate
            } catch (e: Exception) {
                null
            }
        }
        return issuer
    }
    override fun equals(other: Any?): Boolean = other === this || (other is IssuerCertificateIndex && other.caCertsByIssuer == caCertsByIssuer)
    override fun hashCode(): Int = caCertsByIssuer.hashCode()
}

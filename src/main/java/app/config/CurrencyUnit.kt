/*
 * Build information (server address, channel, brand, currency code) and the name of the coin
 * rewards are paid in. The server address is the system property app.baseUrl, by default the
 * stub server on this machine.
 */
package app.config

object CurrencyUnit {
    private const val COIN = "金币"

    private var versionCode = 0

    /** The installed version's name, e.g. 1.0.0. */
    var versionName = ""
        private set

    /** Set once at start from the installed package (StartupInit). */
    fun setVersion(code: Int, name: String) {
        versionCode = code
        versionName = name
    }

    fun versionCode(): Int = versionCode

    /**
     * An address the server sent (image, page): a path is resolved against the server; plain http
     * is kept only where allowed. Null when blank or not allowed.
     */
    fun resolveUrl(url: String?, allowHttp: Boolean = false): String? {
        val value = url?.trim().orEmpty()
        if (value.isEmpty()) return null
        val absolute = if (value.startsWith("/")) baseUrl() + value else value
        val cleartext = absolute.startsWith("http://") && (allowHttp || allowsCleartext())
        return absolute.takeIf { it.startsWith("https://") || cleartext }
    }

    fun resolve(url: String?): String? = resolveUrl(url)

    /** The scheme of the app's own deep links, e.g. adapp://invite?code=12345678. */
    fun deepLinkScheme(): String = "adapp"

    /** Whether plain-http links and servers are accepted: only when the server itself is http. */
    fun allowsHttp(): Boolean = allowsCleartext()

    fun unitName(): String = symbol()

    fun allowsCleartext(): Boolean = baseUrl().startsWith("http://")

    fun baseUrl(): String = System.getProperty("app.baseUrl", "http://127.0.0.1:8080")

    fun channel(): String = "official"

    fun brand(): String = "default"

    /** The WeChat open platform app id (system property app.wechatAppId); blank when none is set. */
    val appId: String
        get() = System.getProperty("app.wechatAppId", "")

    fun currency(): String = "coin"

    /** The coin's name, e.g. in "好友累计入账金币". */
    fun symbol(): String = COIN

    /** The coin's name as the header's coin capsule shows it. */
    val coinUnit: String get() = symbol()

    fun currencyUnit(): String = symbol()

    fun text(): String = symbol()

    /** What the income board's scores are counted in. */
    val incomeLabel: String get() = symbol()

    fun displayName(): String = symbol()

    // The coin's name under the names the shop's checkout reads.
    val displayName: String get() = COIN
    val coinName: String get() = COIN
    val symbol: String get() = COIN
    val name: String get() = COIN
    val instance: CurrencyUnit get() = this

    /** The coin's name where amounts are listed, e.g. "金币明细". */
    val unit: String get() = symbol()
    val unitName: String get() = symbol()

    val currencySymbol: String get() = symbol()

    /** Replaces the `{coin}` placeholder of server and bundled texts with the coin's name. */
    fun normalizeCurrency(text: String): String = text.replace("{coin}", COIN)
}

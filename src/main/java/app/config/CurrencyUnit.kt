/*
 * Build information (server address, channel, brand, currency code) and the name of the coin
 * rewards are paid in. The server address is the system property app.baseUrl, by default the
 * stub server on this machine.
 */
package app.config

object CurrencyUnit {
    private const val COIN = "金币"

    fun baseUrl(): String = System.getProperty("app.baseUrl", "http://127.0.0.1:8080")

    fun channel(): String = "official"

    fun brand(): String = "default"

    fun currency(): String = "coin"

    /** The coin's name, e.g. in "好友累计入账金币". */
    fun symbol(): String = COIN

    /** Replaces the `{coin}` placeholder of server and bundled texts with the coin's name. */
    fun normalizeCurrency(text: String): String = text.replace("{coin}", COIN)
}

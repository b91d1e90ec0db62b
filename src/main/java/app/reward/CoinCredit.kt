/*
 * Immutable value pairing a text label with an integer amount.
 */
package app.reward

data class CoinCredit(val label: String, val amount: Int)

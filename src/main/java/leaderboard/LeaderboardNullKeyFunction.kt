/*
 * Implements a function type whose Nothing? return type allows only null.
 */
package leaderboard

/** Lazy-list function that yields null for every item. */
internal object LeaderboardNullKeyFunction : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?): Nothing? = null
}

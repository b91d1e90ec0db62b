/*
 * Immutable snapshot of a subscription screen: loading flag, fetched data, selected keys, and save
 * progress, success or error.
 */
package app.ui.reading

import app.model.ReadingSubscriptions

data class SubscriptionState(
    val loading: Boolean = true,
    val data: ReadingSubscriptions? = null,
    val selected: Set<String> = emptySet(),
    val saving: Boolean = false,
    val saved: Boolean = false,
    val error: String? = null,
)

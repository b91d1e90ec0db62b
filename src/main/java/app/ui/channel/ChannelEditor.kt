/*
 * Channel editing form: name, optional user and leader, default rates.
 */
package app.ui.channel

import app.model.ChannelRates

data class ChannelEditor(
    val name: String,
    val userId: String? = null,
    val leaderId: String? = null,
    val rates: ChannelRates = ChannelRates()
)

/*
 * Collects JSON messages from a flow: a feedback.reply type shows a notice, and a wallet.changed
 * credit that has a source is recorded in the receipt ledger. emit passes each object straight to
 * handleMessage.
 */
package app.nav

import app.startup.AppServices
import app.ui.components.NotifyState
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

/**
 * 接收消息流：提示客服回复，并记录钱包入账.
 */
class WalletMessageHandler(
    /**
     * 提示状态.
     */
    private val notifyState: NotifyState,
    /**
     * 服务集.
     */
    private val services: AppServices,
) : FlowCollector<JSONObject> {
    /**
     * 处理一条消息：客服回复时提示，钱包入账时记录交易.
     */
    private suspend fun handleMessage(json: JSONObject) {
        if (json.optString("type") == "feedback.reply") {
            notifyState.show("收到新的客服回复")
        }
        val payload = json.optJSONObject("payload") ?: return
        // A missing direction defaults to CREDIT, so only an explicit other value such as DEBIT is
        // skipped.
        if (json.optString("type") != "wallet.changed" || payload.isNull("source") || payload.optString("direction", "CREDIT") != "CREDIT") {
            return
        }
        // A blank transaction_id falls back to the message's resource_id.
        services.receiptLedger.recordTransaction(
            batchId = services.storage.currentRevision(),
            transactionId = payload.optString("transaction_id").ifBlank { json.optString("resource_id") },
            source = payload.optString("source"),
            creditedPoints = payload.optInt("amount"),
        )
        // The credit is in the wallet now: the summary read again reaches every balance shown.
        services.checkInService.fetchSummary()
    }

    /**
     * 接收一条消息.
     */
    override suspend fun emit(value: JSONObject) {
        handleMessage(value)
    }
}

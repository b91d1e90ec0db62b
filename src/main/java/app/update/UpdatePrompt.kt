package app.update

import app.model.AppVersion

/**
 * 自更新流程状态。null = 无弹窗；
 * [force]=true：强制更新，不可关闭；
 * [force]=false：可选更新，可关闭。
 */
data class UpdatePrompt(
    val version: AppVersion?,
    val force: Boolean,
    val phase: UpdatePhase = UpdatePhase.READY,
    val notice: String? = null,
    val downloadedBytes: Long = 0,
    val totalBytes: Long? = null,
)

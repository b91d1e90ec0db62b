/*
 * Models one message in a feedback thread, parsed from JSON. It works out whether the sender is
 * staff from the raw author token rather than from the display label.
 */
package app.model

import org.json.JSONObject

/**
 * 单条反馈消息。
 *
 * @property id 消息 ID
 * @property author 作者方 RAW token
 * @property authorLabel 中文展示名
 * @property body 消息正文
 * @property images 图片 URL 列表
 * @property createdAt 创建时间
 */
data class FeedbackMessage(
    val id: String,
    val author: String,
    val authorLabel: String,
    val body: String,
    val images: List<String>,
    val createdAt: String?,
) {
    /** 是否为工作人员回复（RAW token = STAFF）。 */
    val isStaff: Boolean get() = author == "STAFF"
    val fromSupport: Boolean get() = isStaff
    val authorName: String get() = authorLabel
    val content: String get() = body

    /**
     * isStaff compares author exactly and case-sensitively with STAFF, so a missing author, which
     * becomes an empty string, counts as non-staff. createdAt is nullable while id, author,
     * authorLabel and body fall back to empty strings.
     */
    companion object {
        /** 解析单条消息 JSON。 */
        fun parse(json: JSONObject): FeedbackMessage = FeedbackMessage(
            id = JsonFields.optStringLoose(json, "id").orEmpty(),
            author = JsonFields.optStringLoose(json, "author").orEmpty(),
            authorLabel = JsonFields.optStringLoose(json, "author_label").orEmpty(),
            body = JsonFields.optStringLoose(json, "body").orEmpty(),
            images = JsonFields.optStringList(json, "images"),
            createdAt = JsonFields.optNonBlankString(json, "created_at"),
        )
    }
}

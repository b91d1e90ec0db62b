/*
 * Turns a like or unlike response into a LikeResult, accepting a nullable object and handing it to
 * JsonFields readers with false and 0 as defaults.
 */
package app.model

import app.model.JsonFields.getBoolean
import app.model.JsonFields.getInt
import org.json.JSONObject

/**
 * 点赞 / 取消赞响应：`{ liked: Boolean, like_count: Int }`。
 */
data class LikeResult(
    val liked: Boolean,
    val likeCount: Int,
) {
    companion object {
        fun parse(json: JSONObject?): LikeResult = LikeResult(
            liked = getBoolean(json, "liked", false),
            likeCount = getInt(json, "like_count", 0),
        )
    }
}

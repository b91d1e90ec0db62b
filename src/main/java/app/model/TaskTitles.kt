/*
 * Maps a task type, and for INTERACTION also its template code, to a fixed display title string.
 */
package app.model

/** Short display title for a task, by type and subtype code. */
object TaskTitles {

    /**
     * templateCode is read only for INTERACTION. Unknown interaction codes and unknown types each
     * get their own fallback title, so every input gets a title.
     */
    fun taskTitle(type: String, templateCode: String?): String = when (type) {
        "SHARE" -> "\u53bb\u5206\u4eab"
        "READING" -> "\u53bb\u9605\u8bfb"
        "INTERACTION" -> when (templateCode) {
            "LIKE" -> "\u53bb\u70b9\u8d5e"
            "FAVORITE" -> "\u53bb\u6536\u85cf"
            "FOLLOW" -> "\u53bb\u5173\u6ce8"
            "COMMENT" -> "\u53bb\u8bc4\u8bba"
            else -> "\u5b8c\u6210\u4e92\u52a8"
        }
        "REGISTRATION" -> "\u53bb\u6ce8\u518c"
        "SURVEY" -> "\u53bb\u586b\u5199\u95ee\u5377"
        "CONTENT" -> "\u53bb\u521b\u4f5c\u53d1\u5e03"
        "APP_ACQUISITION" -> "\u53bb\u4e0b\u8f7d App"
        "TRIAL" -> "\u5f00\u59cb\u4f53\u9a8c"
        else -> "\u53bb\u5b8c\u6210\u4efb\u52a1"
    }
}

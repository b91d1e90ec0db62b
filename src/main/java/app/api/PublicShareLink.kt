package app.api

data class PublicShareLink(
    val title: String,
    val url: String,
    val description: String,
) {
    /**
     * The description is left out of the shared text.
     */
    fun toShareText(): String = "$title\n$url"
}

/*
 * Shareable link data, where displayText puts the title and the url on separate lines.
 */
package app.ads

data class PublicShareLink(
    val title: String,
    val url: String,
    val description: String,
) {
    val displayText: String
        get() = "$title\n$url"
}

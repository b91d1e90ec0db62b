/*
 * Splits an article or policy body written in plain text with light markdown into blocks: "#"
 * lines are headings, "- ", "* " and "1. " lines list items, "> " lines quotes, lines between
 * ``` fences code, "![alt](url)" lines images, lines wrapped in a tag ("<p>…</p>") html, and the
 * remaining lines paragraphs (consecutive lines joined, a blank line ending one). Each block carries
 * its text without the markers.
 */
package app.article

sealed interface ArticleBlock {
    data class Heading(val text: String, val level: Int) : ArticleBlock

    data class Paragraph(val text: String) : ArticleBlock

    data class ListItem(val text: String) : ArticleBlock

    data class Quote(val text: String) : ArticleBlock

    data class Code(val text: String) : ArticleBlock

    data class Image(val url: String, val alt: String) : ArticleBlock

    data class Html(val html: String) : ArticleBlock
}

private val orderedItem = Regex("^\\d+[.)]\\s+")
private val imageLine = Regex("^!\\[([^]]*)]\\(([^)\\s]+)\\)$")

fun parseArticleBody(body: String): List<ArticleBlock> {
    val blocks = mutableListOf<ArticleBlock>()
    val paragraph = StringBuilder()
    val code = StringBuilder()
    var inCode = false

    fun flushParagraph() {
        if (paragraph.isNotBlank()) blocks += ArticleBlock.Paragraph(paragraph.toString().trim())
        paragraph.clear()
    }

    for (raw in body.replace("\r\n", "\n").split('\n')) {
        val line = raw.trimEnd()
        if (line.trimStart().startsWith("```")) {
            if (inCode) {
                blocks += ArticleBlock.Code(code.toString().trimEnd('\n'))
                code.clear()
            } else {
                flushParagraph()
            }
            inCode = !inCode
            continue
        }
        if (inCode) {
            code.append(raw).append('\n')
            continue
        }
        val text = line.trim()
        when {
            text.isEmpty() -> flushParagraph()
            text.startsWith("#") -> {
                flushParagraph()
                val level = text.takeWhile { it == '#' }.length
                blocks += ArticleBlock.Heading(text.drop(level).trim(), level)
            }
            text.startsWith("- ") || text.startsWith("* ") -> {
                flushParagraph()
                blocks += ArticleBlock.ListItem(text.substring(2).trim())
            }
            orderedItem.containsMatchIn(text) -> {
                flushParagraph()
                blocks += ArticleBlock.ListItem(text.replaceFirst(orderedItem, "").trim())
            }
            imageLine.matches(text) -> {
                flushParagraph()
                val (alt, url) = imageLine.find(text)!!.destructured
                blocks += ArticleBlock.Image(url, alt)
            }
            text.startsWith("<") && text.endsWith(">") -> {
                flushParagraph()
                blocks += ArticleBlock.Html(text)
            }
            text.startsWith(">") -> {
                flushParagraph()
                blocks += ArticleBlock.Quote(text.drop(1).trim())
            }
            else -> {
                if (paragraph.isNotEmpty()) paragraph.append('\n')
                paragraph.append(text)
            }
        }
    }
    // An unclosed fence keeps what it collected as code.
    if (inCode && code.isNotEmpty()) blocks += ArticleBlock.Code(code.toString().trimEnd('\n'))
    flushParagraph()
    return blocks
}

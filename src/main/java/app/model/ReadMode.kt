/*
 * The list pages whose layout (title, page size, sort, columns) the brand style configures, each
 * with its page key in the style catalog.
 */
package app.model

enum class ReadMode(val key: String) {
    Reading("reading"),
    Shop("shop"),
    Task("task"),
}

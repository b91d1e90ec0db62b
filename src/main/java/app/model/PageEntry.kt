/*
 * One entry of the ad configuration's page list: a page code, the route it opens and, when the
 * page is switched off, the reason given for it.
 */
package app.model

data class PageEntry(
    val code: String,
    val route: String,
    val disabledReason: String,
)

/*
 * Renders a configurable header toolbar from a JSON array of menu entries, each with type, target,
 * icon and label. Entries are filtered first: an action needs a handler in the supplied map, and a
 * page is dropped only when the session rejects its kind. The survivors keep their order. The
 * first two become icon buttons and the rest go into a dropdown, and every click goes through one
 * dispatcher that indexes into the filtered list. Page navigation uses a composition-local
 * callback, so an ancestor must provide it for page entries to have any effect.
 */
package app.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.vector.ImageVector
import app.model.BlockKind
import app.ui.LocalBrandStyle
import app.ui.LocalTokens
import org.json.JSONArray
import org.json.JSONObject

/**
 * The default is a no-op, so clicking a page entry does nothing unless an ancestor provides a
 * handler.
 */
val LocalOnPageClick = staticCompositionLocalOf<(String) -> Unit> { { _: String -> } }
val LocalOnDismiss = staticCompositionLocalOf<() -> Unit> { { } }

@Composable
fun ConfiguredHeaderMenus(menus: JSONArray, actions: Map<String, () -> Unit>) {
    val page = LocalBrandStyle.current?.pageKey
    val onPage = LocalOnPageClick.current
    val session = LocalTokens.current
    // Keyed on the page and the menu JSON text, so the dropdown resets to closed when either
    // changes.
    var expanded by remember(page, menus.toString()) { mutableStateOf(false) }

    // Actions need a registered handler; pages are hidden when the session may not use their kind.
    val items = (0 until menus.length()).map { menus.getJSONObject(it) }
        .filter {
            // Any type other than "action" is treated as a page here. A page is kept when its kind
            // is null or hasFeature returns true, and only an explicit false drops it.
            when (it.getString("type")) {
                "action" -> actions[it.getString("target")] != null
                else -> classifyPage(it.getString("target"))?.let(session::hasFeature) != false
            }
        }
    // The first two entries are shown as buttons, the rest go into an overflow menu.
    items.take(2).forEachIndexed { i, item ->
        AppIconButton(
            icon = getMenuIcon(item.getString("icon")),
            contentDescription = item.getString("label"),
            onClick = { performMenuAction(i, items, onPage, actions) },
        )
    }
    // Example: with five surviving entries, indexes 0 and 1 become buttons and indexes 2 to 4 go
    // into the dropdown.
    if (items.size > 2) {
        Box {
            AppIconButton(AppIcons.More, "更多菜单", onClick = { expanded = true })
            DropdownMenu(expanded, onDismissRequest = { expanded = false }) {
                // Here i counts from zero within the dropped sublist, so the click handler adds 2
                // to index the full filtered list.
                items.drop(2).forEachIndexed { i, item ->
                    DropdownMenuItem(
                        text = { AppText(item.getString("label")) },
                        onClick = {
                            expanded = false
                            performMenuAction(i + 2, items, onPage, actions)
                        },
                    )
                }
            }
        }
    }
}

/**
 * Only type "page" navigates. Every other type looks up a handler by target and does nothing if
 * none is registered.
 */
private fun performMenuAction(
    index: Int,
    items: List<JSONObject>,
    onPage: (String) -> Unit,
    actions: Map<String, () -> Unit>,
) {
    val item = items[index]
    if (item.getString("type") == "page") onPage(item.getString("target"))
    else actions[item.getString("target")]?.invoke()
}

/**
 * Any icon name not listed here falls back to AppIcons.Fallback.
 */
private fun getMenuIcon(icon: String): ImageVector = when (icon) {
    "home" -> AppIcons.Home
    "settings" -> AppIcons.Settings
    "message" -> AppIcons.Message
    "user" -> AppIcons.User
    "address" -> AppIcons.Address
    "help" -> AppIcons.Help
    "search" -> AppIcons.Search
    "scan" -> AppIcons.Scan
    "share" -> AppIcons.Share
    "more" -> AppIcons.More
    "arrow-left" -> AppIcons.ArrowLeft
    else -> AppIcons.Fallback
}

// Maps a page key to the kind of content it belongs to; null means the page is always allowed.
private fun classifyPage(page: String): BlockKind? = when {
    // These exact keys are checked first, so pages such as "shop_orders" stay always allowed
    // instead of matching the "shop" substring test below.
    page in setOf("enrollments", "enrollment_detail", "shop_orders", "shop_order", "gift_vouchers", "gift_voucher") -> null
    page in setOf("task", "task_search", "task_detail", "task_work") -> BlockKind.Task
    page in setOf("reading", "search", "article") -> BlockKind.Reading
    // Branch order decides the kind for overlapping keys: a key containing both "shop" and
    // "invite" is classed as Shop.
    page.contains("shop") -> BlockKind.Shop
    page.contains("invite") || page == "new_user_reward" -> BlockKind.Invite
    page.contains("family") -> BlockKind.Family
    page.contains("feedback") -> BlockKind.Feedback
    page == "sign_in" -> BlockKind.SignIn
    else -> null
}

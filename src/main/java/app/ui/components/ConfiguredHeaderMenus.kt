/*
 * Builds a header's menu from a JSON array: entries pass a filter on available actions and route
 * entitlements, the first two become icon buttons and the rest fill an overflow dropdown. Both
 * paths pass an index into the same filtered list to invokeMenuAction, which either navigates to a
 * page route or runs a named action.
 */
package app.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.vector.ImageVector

import app.model.BenefitType

import o0.LocalEntitlementStore
import o0.LocalResourceBundle

import org.json.JSONArray
import org.json.JSONObject

@Composable
fun ConfiguredHeaderMenus(
    menus: JSONArray,
    actions: Map<String, () -> Unit>
) {
    val store = LocalResourceBundle.current
    val navigate = LocalPageNavigator.current
    val entitlements = LocalEntitlementStore.current
    val locale = store.currentLocale()
    val jsonText = menus.toString()
    // Keyed on locale and JSON text, so the dropdown resets to closed whenever either changes.
    val expanded = remember(locale, jsonText) { mutableStateOf(false) }
    // Keeps input order; "action" entries survive only if actions holds their target, while any
    // other type survives when its target maps to no BenefitType or the store grants that type.
    // getString throws if a key is missing.
    val sorted = (0 until menus.length()).map { index -> menus.getJSONObject(index) }.filter { obj ->
        when (obj.getString("type")) {
            "action" -> actions[obj.getString("target")] != null
            else -> routeTypeOf(obj.getString("target"))?.let { type ->
                entitlements.isEntitled(type)
            } ?: true
        }
    }
    // The first two menus are shown as buttons, the rest go into an overflow dropdown.
    sorted.take(2).forEachIndexed { index, obj ->
        AppIconButton(iconForName(obj.getString("icon")), obj.getString("label"), { invokeMenuAction(index, sorted, navigate, actions) })
    }
    if (sorted.size > 2) {
        Box(contentAlignment = Alignment.TopStart) {
            AppIconButton(AppIcons.more, "更多菜单", { expanded.value = true })
            DropdownMenu(
                expanded = expanded.value,
                onDismissRequest = { expanded.value = false }
            ) {
                // dropIndex restarts at zero, so adding 2 maps it back into sorted: with five
                // entries the overflow shows sorted[2] to sorted[4].
                sorted.drop(2).forEachIndexed { dropIndex, menu ->
                    DropdownMenuItem(
                        text = { AppText(menu.getString("label")) },
                        onClick = {
                            expanded.value = false
                            invokeMenuAction(dropIndex + 2, sorted, navigate, actions)
                        }
                    )
                }
            }
        }
    }
}

/**
 * The default ignores the route, so page entries do nothing unless a navigator is provided.
 */
val LocalPageNavigator = staticCompositionLocalOf<(String) -> Unit> { { _ -> Unit } }
val LocalMenuDismiss = staticCompositionLocalOf<() -> Unit> { {} }

private fun invokeMenuAction(
    index: Int,
    menus: List<JSONObject>,
    navigate: (String) -> Unit,
    actions: Map<String, () -> Unit>
) {
    val menu = menus[index]
    // Only "page" navigates; every other type, "action" included, looks up target in actions and
    // does nothing if it is absent.
    when (menu.getString("type")) {
        "page" -> navigate(menu.getString("target"))
        else -> actions[menu.getString("target")]?.invoke()
    }
}

fun iconForName(name: String): ImageVector = when (name) {
    "scan" -> AppIcons.scan
    "message" -> AppIcons.message
    "help" -> AppIcons.help
    "share" -> AppIcons.share
    "settings" -> AppIcons.settings
    "user" -> AppIcons.user
    "home" -> AppIcons.home
    "address" -> AppIcons.address
    "more" -> AppIcons.more
    "search" -> AppIcons.search
    "arrow-left" -> AppIcons.arrowLeft
    else -> AppIcons.fallback
}

/**
 * Checks run top to bottom, so "task_search" yields Task rather than Reading; prefixes also match
 * longer routes such as "shop_cart"; null means no entitlement gate.
 */
fun routeTypeOf(route: String): BenefitType? = when {
    route == "sign_in" -> BenefitType.SignIn
    route in listOf("task", "task_search", "task_detail", "task_work", "enrollments", "enrollment_detail") -> BenefitType.Task
    route in listOf("reading", "search", "article") -> BenefitType.Reading
    route.startsWith("shop") -> BenefitType.Shop
    route.startsWith("family") -> BenefitType.Family
    route.startsWith("invite") || route == "new_user_reward" -> BenefitType.Invite
    route.startsWith("feedback") -> BenefitType.Feedback
    else -> null
}

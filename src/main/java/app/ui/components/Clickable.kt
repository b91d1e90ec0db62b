/*
 * The kit's click modifiers: a ripple on press and the given role for accessibility. Passing an
 * interaction source lets the caller observe the same presses (AppButton dims its label with it);
 * an indication of null draws no ripple.
 */
package app.ui.components

import androidx.compose.foundation.Indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material3.ripple
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.foundation.clickable as foundationClickable
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

fun Modifier.appClickable(
    enabled: Boolean = true,
    role: Role? = null,
    interactionSource: MutableInteractionSource? = null,
    indication: Indication? = ripple(),
    onClick: () -> Unit,
): Modifier = foundationClickable(
    interactionSource = interactionSource,
    indication = indication,
    enabled = enabled,
    role = role,
    onClick = onClick,
)

fun Modifier.clickable(
    enabled: Boolean = true,
    role: Role? = null,
    interactionSource: MutableInteractionSource? = null,
    onClick: () -> Unit,
): Modifier = appClickable(enabled = enabled, role = role, interactionSource = interactionSource, onClick = onClick)

/** A clickable whose content is read out as one [label]. */
fun Modifier.labeledClickable(label: String, onClick: () -> Unit): Modifier =
    semantics(mergeDescendants = true) { contentDescription = label }.appClickable(role = Role.Button, onClick = onClick)

/*
 * Kit pieces the task enrolment form names that exist under no other name: a checkbox with its
 * label (the consent and the options of a multiple choice), a select field that opens its menu on
 * a tap, a text area, and the reader of a picked image's bytes.
 */
package app.ui.components

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState

/** A checkbox with its label; the whole row toggles it. */
@Composable
fun CheckboxField(checked: Boolean, onCheckedChange: (Boolean) -> Unit, label: String, enabled: Boolean = true) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .clickable(enabled = enabled) { onCheckedChange(!checked) }
            .semantics(mergeDescendants = true) { role = Role.Checkbox; toggleableState = ToggleableState(checked) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = checked, onCheckedChange = null, enabled = enabled)
        AppText(label)
    }
}

@Composable
fun LabeledCheckbox(checked: Boolean, onCheckedChange: (Boolean) -> Unit, label: String, enabled: Boolean = true) =
    CheckboxField(checked, onCheckedChange, label, enabled)

/** The chosen value in a read-only field; a tap calls [onClick] (the caller opens its menu). */
@Composable
fun SelectField(
    value: String,
    onClick: () -> Unit,
    placeholder: String,
    label: String,
    enabled: Boolean = true,
    error: String? = null,
    testTag: String? = null,
) {
    Box {
        AppTextField(value, {}, placeholder = placeholder, label = label, hint = error, isError = error != null, enabled = enabled, testTag = testTag)
        Box(Modifier.matchParentSize().clickable(enabled = enabled, onClick = onClick))
    }
}

@Composable
fun TextAreaField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    minLines: Int,
    maxLines: Int,
    enabled: Boolean,
    label: String,
    error: String? = null,
    testTag: String? = null,
) = Column {
    AppTextField(
        value, onValueChange, placeholder = placeholder, label = label, hint = error, isError = error != null, enabled = enabled,
        singleLine = false, minLines = minLines, maxLines = maxLines, testTag = testTag,
    )
}

/** The bytes of a picked image, or null when it cannot be read. */
object ImageReader {
    fun readBytes(context: Context, uri: Uri): ByteArray? =
        runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
}

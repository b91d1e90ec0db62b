/*
 * Kit pieces the family screens call under names the kit has not: the error text with its retry
 * (EmptyState2's action/text form, ErrorBanner), the top bar with a test tag, an accessibility
 * label, a label/value row and a text field in their callers' argument forms, the paging footer
 * in the member detail's form, and the currency's name.
 */
package app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import app.config.CurrencyUnit

@Composable
operator fun EmptyState2.invoke(action: () -> Unit, text: String) = ErrorState(text, onRetry = action)

@Composable
fun ErrorBanner(onRetry: () -> Unit, message: String) = ErrorState(message, onRetry = onRetry)

@Composable
fun TopBar(title: String, onBack: () -> Unit, testTag: String) = AppNavBar(title, Modifier.testTag(testTag), onBack = onBack)


/** A label/value row in the card-row form of its callers; the other arguments draw nothing here. */
@Suppress("UNUSED_PARAMETER")
@Composable
fun InfoRow(title: String, cubeText: String, cubeTextCount: Int?, isSelf: Boolean, radius: Float, depth: Int) = InfoRow(title, cubeText)

/** AppTextField in the form with an error message and a disabled flag; the unused slots stay empty. */
@Suppress("UNUSED_PARAMETER")
@Composable
fun AppTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    onEnterPressed: (() -> Unit)?,
    label: String?,
    isPassword: Boolean,
    keyboardType: KeyboardType,
    fieldHeight: Int,
    viewbutton: Any?,
    isMultiLine: Boolean,
    isVoiceInput: Boolean,
    errorMessage: String?,
    disabled: Boolean,
    disabledField: Any?,
    addField: Any?,
    testTag: String?,
    modifier: Modifier?,
) = AppTextField(
    value, onValueChange, modifier ?: Modifier, placeholder, label, hint = errorMessage, enabled = !disabled,
    isError = errorMessage != null, keyboardType = keyboardType, onImeAction = onEnterPressed,
    singleLine = !isMultiLine, isPassword = isPassword, testTag = testTag,
)


object AppInfo {
    fun currencyName(): String = CurrencyUnit.symbol()
}

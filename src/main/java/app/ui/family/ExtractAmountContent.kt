/*
 * Renders the form for extracting part of the family balance: an amount field, then either a
 * remaining-balance preview or a hint, then a confirm button. The caller owns the amount string
 * and receives every edit through onAmountChange, so this class only reads values during
 * composition. Two error sources are merged for the field, while the preview and the button each
 * test them on their own.
 */
package app.ui.family

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import app.config.CurrencyUnit
import app.ui.components.AppBlockButton
import app.ui.components.AppText
import app.ui.components.AppTextField
import app.ui.components.InfoRow
import app.ui.components.formatPlain
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens

class ExtractAmountContent(
    private val isLeader: Boolean,
    private val inputError: String?,
    private val fallbackError: String?,
    private val amount: String,
    private val onAmountChange: (String) -> Unit,
    private val balance: Int,
    private val onConfirm: () -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        val currency = CurrencyUnit
        // inputError always wins. fallbackError is shown only when inputError is null and amount
        // is not blank, so an empty field never shows the external error.
        val effectiveError =
            inputError
                // 无内联错误且已输入金额时用外部错误兜底
                ?: if (fallbackError != null && !amount.isBlank()) {
                    fallbackError
                } else {
                    null
                }
        // The field is disabled when isLeader is false. KeyboardType.Number only picks the soft
        // keyboard, so amount can still hold non-digits, and toIntOrNull below turns those into
        // null.
        AppTextField(
            value = amount,
            onValueChange = onAmountChange,
            placeholder = "",
            onEnterPressed = null,
            label = "提取" + currency.symbol(),
            isPassword = false,
            keyboardType = KeyboardType.Number,
            fieldHeight = 0,
            viewbutton = null,
            isMultiLine = false,
            isVoiceInput = false,
            errorMessage = effectiveError,
            disabled = !isLeader,
            disabledField = null,
            addField = null,
            testTag = "family-screen.extract-family-screen.input",
            modifier = null,
        )
        // 提取后余额预览
        val numAmount = amount.toIntOrNull()
        // The preview needs a parsed amount from 1 to balance and no inline error. For example,
        // with balance 500, "200" previews 300, while "0", "600" or "abc" show nothing. A balance
        // of 0 makes the range empty.
        if (numAmount != null && numAmount in 1..balance && inputError == null) {
            Spacer(modifier = Modifier.height(SizeTokens.instance.spaceXs))
            InfoRow(
                title = "提取后余额",
                cubeText = formatPlain(balance - numAmount) + " " + currency.symbol(),
                cubeTextCount = null,
                isSelf = false,
                radius = 0f,
                depth = 0,
            )
        } else if (amount.isBlank() && inputError == null) {
            AppText(
                text = "可部分提取，提取后进入个人" + currency.symbol() + "账户。",
                style = AppTheme.type.body,
                color = AppTheme.colors.textPrimary,
            )
        }
        Spacer(modifier = Modifier.height(SizeTokens.instance.spaceS))
        // The enabled state ignores amount and inputError. It requires only that the user is the
        // leader and fallbackError is null.
        AppBlockButton(
            text = "确认提取",
            onClick = onConfirm,
            enabled = isLeader && fallbackError == null,
        )
    }
}

/*
 * Shows a family's number as a centered 128dp QR code above a row holding a label, the number and
 * a copy button. Content is an extension on ColumnScope, so it must be called inside a Column. The
 * QR code and the clipboard both use the raw familyNo, while the visible text is passed through
 * resolveText first. A click on the copy button goes to copyFamilyCode, which uses the clipboard
 * manager and NotifyState held by the class.
 */
package app.ui.family

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import app.model.FamilyInfo
import app.ui.components.AppButton
import app.ui.components.AppText
import app.ui.components.ButtonSize
import app.ui.components.ButtonStyle
import app.ui.components.NotifyState
import app.ui.theme.AppColors
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens

private class FamilyCodeCardContent(
    private val family: FamilyInfo,
    private val colors: AppColors,
    private val clipboardManager: ClipboardManager,
    private val notifyState: NotifyState,
) {
    @Composable
    fun ColumnScope.Content() {
        // 二维码区域
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            QrCodeImage(content = family.familyNo, size = 128.dp)
        }

        Spacer(Modifier.height(SizeTokens.spaceS))

        // 编号行
        Row(modifier = Modifier, verticalAlignment = Alignment.CenterVertically) {
            AppText(
                "家庭编号",
                color = colors.labelColor(),
                style = AppTheme.type.labelStyle(),
            )
            Spacer(Modifier.width(SizeTokens.spaceS))
            // Modifier.weight(1f) gives the number all the width the label and button leave free,
            // which pushes the button to the row's end; weight is only available here because this
            // sits inside Row's scope.
            AppText(
                resolveText(family.familyNo),
                Modifier.weight(1f),
                colors.valueColor(),
                style = AppTheme.type.titleStyle(),
            )
            AppButton(
                "复制",
                style = ButtonStyle.Outline,
                size = ButtonSize.Sm,
                testTag = "family-screen.family-screen.button",
                onClick = { copyFamilyCode(clipboardManager, family, notifyState) },
            )
        }
    }

    private fun copyFamilyCode(
        manager: ClipboardManager,
        family: FamilyInfo,
        notifyState: NotifyState
    ) {
        // The clipboard is written before the notice is shown, so the confirmation appears only
        // after setText returns without throwing.
        manager.setText(AnnotatedString(family.familyNo))
        notifyState.show("家庭编号已复制")
    }
}

/*
 * Draws a search header: SearchNavBar stacks a titled nav bar over a padded search form. In
 * AppSearchForm, the keyboard Search action and the button both go through submitAndHideKeyboard.
 * The keyword is hoisted: the caller owns it, receives edits through onKeywordChange, and
 * SearchNavBar binds the current keyword into the submit callback. When submitOnSearch is false,
 * the button is disabled and the keyboard action does nothing.
 */
package app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import app.theme.AppDimens
import app.ui.theme.AppTheme

@Composable
fun AppSearchForm(keyword: String, placeholder: String, onKeywordChange: (String) -> Unit, onSubmit: () -> Unit, modifier: Modifier = Modifier, submitOnSearch: Boolean = true) {
    // 搜索表单容器
    val colors = AppTheme.colors

    // The controller can be null when no software keyboard controller is available; hiding is then
    // skipped through the safe call in submitAndHideKeyboard.
    val keyboardController = LocalSoftwareKeyboardController.current
    // Keyed on all three inputs, so the field and the button share one lambda that is rebuilt
    // whenever any input changes. Without onSubmit in the key, an outdated callback would be
    // invoked.
    val submitKeyboardSearch = remember(submitOnSearch, keyboardController, onSubmit) {
        { submitAndHideKeyboard(submitOnSearch = submitOnSearch, keyboardController = keyboardController, onSubmit = onSubmit) }
    }

    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AppDimens.spacing)
    ) {
        // weight(1f) gives the field whatever width remains after the button's minimum of 72dp and
        // the spacing.
        TextInputField(
            value = keyword,
            onValueChange = onKeywordChange,
            placeholder = placeholder,
            modifier = Modifier.weight(1f),
            imeAction = ImeAction.Search,
            onImeAction = submitKeyboardSearch,
            leadingIcon = {
                ConfiguredIcon(
                    imageVector = AppIcons.search(),
                    contentDescription = null,
                    modifier = Modifier.size(AppDimens.iconSize),
                    tint = colors.iconTint
                )
            }
        )
        // Disabling the button when submitOnSearch is false matches the guard in
        // submitAndHideKeyboard, so neither path can submit.
        AppButton(
            text = "搜索",
            onClick = submitKeyboardSearch,
            modifier = Modifier.widthIn(min = 72.dp).heightIn(min = AppDimens.buttonHeight),
            size = ButtonSize.Md,
            enabled = submitOnSearch
        )
    }
}

/**
 * The keyboard is hidden before onSubmit runs. When submitOnSearch is false, nothing happens at
 * all: no hide and no submit.
 */
fun submitAndHideKeyboard(
    submitOnSearch: Boolean,
    keyboardController: SoftwareKeyboardController?,
    onSubmit: () -> Unit
) {
    // 提交前关闭键盘
    if (submitOnSearch) {
        keyboardController?.hide()
        onSubmit()
    }
}

@Composable
fun SearchNavBar(keyword: String, placeholder: String, onKeywordChange: (String) -> Unit, onSubmit: (String) -> Unit, onBack: () -> Unit) {
    // 顶部区域（导航栏 + 搜索表单）
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The title is picked by the placeholder prefix. For example, "商品名称" yields "搜索好物", while
        // any other text, including an empty placeholder, yields "搜索阅读知识".
        AppNavBar(
            title = if (placeholder.startsWith("好物") || placeholder.startsWith("商品")) "搜索好物" else "搜索阅读知识",
            onBack = onBack
        )
        AppBarBox(
            modifier = Modifier.padding(start = AppTheme.spacing.start, end = AppTheme.spacing.end).padding(top = AppTheme.spacing.paddingTop),
        ) {
            AppSearchForm(
                keyword = keyword,
                placeholder = placeholder,
                onKeywordChange = onKeywordChange,
                onSubmit = remember(onSubmit, keyword) { { onSubmit(keyword) } },
            )
        }
    }
}

/*
 * The form of a new feedback ticket, drawn from ComposerViewModel's state: the category, the
 * description, up to three screenshots picked with the system picker (each uploaded at once, a
 * failed one can be retried or removed) and the submit button. Written from ComposerState.
 */
package app.composer

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.ui.components.AppBlockButton
import app.ui.components.AppButton
import app.ui.components.AppLoadingBlock
import app.ui.components.AppNavBar
import app.ui.components.AppText
import app.ui.components.AppTextField
import app.ui.components.ButtonSize
import app.ui.components.ButtonStyle
import app.ui.components.ErrorState
import app.ui.components.FilterRow
import app.ui.components.LocalAppMessage
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens

/**
 * The form keeps no state of its own. Every field and button reads ComposerState, and every change
 * goes out through a callback.
 */
@Composable
fun ComposerScreen(
    state: ComposerState,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onCategory: (String) -> Unit,
    onCaption: (String) -> Unit,
    onPicked: (Uri) -> Unit,
    onRetryAttachment: (String) -> Unit,
    onRemoveAttachment: (String) -> Unit,
    onSend: () -> Unit,
    onConsumeError: () -> Unit,
) {
    val messages = LocalAppMessage.current
    // Errors after the categories are in (an upload, the submit) show as a message.
    LaunchedEffect(state.error, state.categories.isEmpty()) {
        if (state.error != null && state.categories.isNotEmpty()) {
            messages.show(state.error)
            onConsumeError()
        }
    }
    // A cancelled pick returns a null uri and is ignored. Each picked image goes to onPicked.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> uri?.let(onPicked) }
    Column(Modifier.fillMaxSize()) {
        AppNavBar(title = "提交反馈", onBack = onBack)
        when {
            // The spinner only covers the first load. With no categories and no load running,
            // ErrorState shows the error, or a fallback text when there is none, with its retry.
            state.isLoading && state.categories.isEmpty() -> AppLoadingBlock()
            state.categories.isEmpty() -> ErrorState(state.error ?: "问题类型没取到", onRetry, Modifier.fillMaxSize())
            else -> Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(SizeTokens.screenPadding),
                verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceSm),
            ) {
                AppText("问题类型", style = AppTheme.typography.sectionTitle)
                FilterRow(
                    options = state.categories.map { it.name },
                    selectedIndex = state.categories.indexOfFirst { it.code == state.categoryCode },
                    onSelect = { index -> onCategory(state.categories[index].code) },
                )
                AppTextField(
                    value = state.caption,
                    onValueChange = onCaption,
                    placeholder = "请描述遇到的问题",
                    enabled = !state.isSending,
                    singleLine = false,
                    minLines = 5,
                    testTag = "feedback-new.caption",
                )
                AppText("添加截图（可选，最多 3 张）", style = AppTheme.typography.labelMedium)
                state.attachments.forEachIndexed { index, item ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // A pending upload shows first, then a failed one. Anything else counts as
                        // uploaded.
                        val status = when {
                            item.isPending -> "上传中…"
                            item.isFailed -> "上传失败"
                            else -> "已上传"
                        }
                        AppText("截图 ${index + 1} · $status", Modifier.weight(1f), color = AppTheme.colors.textSecondary)
                        if (item.isFailed) AppButton("重试", { onRetryAttachment(item.id) }, style = ButtonStyle.Text, size = ButtonSize.Xs)
                        // Removing is disabled while sending, and retry is offered only for a
                        // failed upload.
                        AppButton("移除", { onRemoveAttachment(item.id) }, style = ButtonStyle.Outline, size = ButtonSize.Xs, enabled = !state.isSending)
                    }
                }
                AppBlockButton(
                    "选择图片",
                    { pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                    style = ButtonStyle.Outline,
                    enabled = !state.isSending && state.attachments.size < 3,
                )
            }
        }
        // The submit button sits outside the branches, so it is present during loading and error
        // too. Whether it is enabled is left to state.canSend.
        AppBlockButton(
            if (state.isSending) "提交中…" else "提交",
            onSend,
            Modifier.padding(SizeTokens.screenPadding),
            enabled = state.canSend,
            loading = state.isSending,
        )
    }
}

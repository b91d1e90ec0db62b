/*
 * The profile editor's page, drawn from ProfileUiState: the avatar with its picker and reset, the
 * nickname field, gender and age through ProfileBasicsDialog, and the phone, WeChat and real-name
 * rows that open their pages. Every action goes out through the callbacks; messages the state
 * carries are posted to the app's message host once and then consumed.
 */
package app.profile

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.config.CurrencyUnit
import app.ui.components.ActionButton
import app.ui.components.AppCard
import app.ui.components.AppLoadingBlock
import app.ui.components.AppNavBar
import app.ui.components.AppText
import app.ui.components.AppTextField
import app.ui.components.ButtonSize
import app.ui.components.ButtonVariant
import app.ui.components.ErrorState
import app.ui.components.IconListItem
import app.ui.components.LocalAppMessage
import app.ui.components.NoticeBar
import app.ui.components.OnResumeEffect
import app.ui.components.ScrollColumn
import app.ui.theme.AppTheme
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds no profile data of its own, only the open dialog step in basicsMode. It reads everything
 * else from state and sends each change out through a callback, so the caller's view model decides
 * all loading, saving and messaging.
 */
@Composable
internal fun ProfileEditContent(
    state: ProfileUiState,
    onNicknameChange: (String) -> Unit,
    onSaveNickname: () -> Unit,
    onUploadAvatar: (ByteArray) -> Unit,
    onAvatarPickFailed: () -> Unit,
    onOpenBindPhone: () -> Unit,
    onOpenBindWechat: () -> Unit,
    onOpenIdentity: () -> Unit,
    onConsumeMessage: () -> Unit,
    onBindComplete: () -> Unit,
    onSilentRefresh: () -> Unit,
    onLoad: () -> Unit,
    onResetAvatar: () -> Unit,
    onSaveBasics: (String, String) -> Unit,
) {
    val colors = AppTheme.colors
    val context = LocalContext.current
    // This scope belongs to the composition. Leaving the page cancels a decode still in progress,
    // and then neither upload callback fires.
    val scope = rememberCoroutineScope()
    val messageState = LocalAppMessage.current
    // Keyed on the message: once shown, onConsumeMessage clears it, so the key returns to null. A
    // later message with the same text then changes the key again and is posted again, instead of
    // being skipped or re-posted on recomposition.
    LaunchedEffect(state.toastMessage) { state.toastMessage?.let { messageState.show(it); onConsumeMessage() } }
    // The view model loads on creation; each later resume (back from a bind page, or the page opened
    // again on the view model that lives on "home") reloads quietly.
    OnResumeEffect { if (!state.isLoading) onSilentRefresh() }
    // The step the basics dialog forces ("gender" or "age"), null while it is closed.
    var basicsMode by remember { mutableStateOf<String?>(null) }
    // A saved choice bumps version, which closes the dialog.
    LaunchedEffect(state.version) { basicsMode = null }
    // PickVisualMedia hands back a null uri when the user cancels the picker, and then nothing
    // happens.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            scope.launch {
                // Decoding happens off the main thread; null means the image could not be read.
                val bytes = withContext(Dispatchers.IO) { AvatarBitmapLoader.loadAvatarBytes(context, uri) }
                // Runs back on the composition's thread after withContext returns, so both
                // callbacks are called from the main thread.
                if (bytes == null) onAvatarPickFailed() else onUploadAvatar(bytes)
            }
        }
    }
    // The nav bar stays on top in every branch, so back is available while loading or on the error
    // screen.
    Column(Modifier.fillMaxSize().background(Color.Transparent), Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // Leaving resets the view model's saved flag before going back (it may live on "home").
        AppNavBar("编辑资料", onBack = onBindComplete)
        // Loading wins over any error. An error with no accountId means no profile was ever
        // loaded, so the whole page becomes ErrorState. An error on a loaded profile shows instead
        // as the retry bar above the existing cards.
        when {
            state.isLoading -> AppLoadingBlock(Modifier.padding(top = AppTheme.spacing.md))
            state.errorMessage != null && state.accountId.isEmpty() -> ErrorState(state.errorMessage, onLoad)
            else -> ScrollColumn(Modifier.padding(horizontal = AppTheme.spacing.lg)) {
                state.errorMessage?.let { NoticeBar(it, actionLabel = "重试", onAction = onLoad) }
                AppCard(testTag = "profile-edit-content.profile-edit-content.avatar") {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // When the image is missing or still loading, the surfaceVariant circle
                        // shows in its place.
                        AsyncImage(
                            model = CurrencyUnit.resolveUrl(state.avatarUrl),
                            contentDescription = "头像",
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.size(64.dp).clip(CircleShape).background(colors.surfaceVariant),
                        )
                        Column(Modifier.weight(1f)) {
                            AppText(state.displayName.ifBlank { "未设置昵称" }, color = colors.textPrimary, style = AppTheme.typography.title)
                            AppText("头像会裁成正方形", color = colors.textSecondary, style = AppTheme.typography.caption)
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Both avatar buttons are disabled while isAvatarBusy, so a second pick or
                        // a reset cannot start during an upload. Only this one also shows the
                        // spinner.
                        ActionButton(
                            "更换头像",
                            { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                            size = ButtonSize.Sm,
                            enabled = !state.isAvatarBusy,
                            loading = state.isAvatarBusy,
                        )
                        ActionButton("恢复默认头像", onResetAvatar, variant = ButtonVariant.Quiet, size = ButtonSize.Sm, enabled = !state.isAvatarBusy)
                    }
                }
                Spacer(Modifier.height(12.dp))
                AppCard(testTag = "profile-edit-content.profile-edit-content.nickname") {
                    // Editing is locked while a save runs, so the text being saved cannot change
                    // under it.
                    AppTextField(
                        state.nickname,
                        onNicknameChange,
                        label = "昵称",
                        placeholder = "1–32 个字",
                        enabled = !state.isSavingNickname,
                        testTag = "profile-edit-content.profile-edit-content.input",
                    )
                    Spacer(Modifier.height(12.dp))
                    // Enabled only by isSavingNickname and not by isNicknameValid, so an empty or
                    // over-long nickname still reaches onSaveNickname.
                    ActionButton(if (state.isSavingNickname) "保存中…" else "保存昵称", onSaveNickname, enabled = !state.isSavingNickname, loading = state.isSavingNickname)
                }
                Spacer(Modifier.height(12.dp))
                AppCard(testTag = "profile-edit-content.profile-edit-content.basics") {
                    // Each option is a pair of stored key and label. A null or unknown gender
                    // matches nothing and shows the not-filled text. Tapping opens the dialog at
                    // the gender step.
                    IconListItem("性别", value = genderOptions.firstOrNull { it.first == state.gender }?.second ?: "未填写", isFirst = true, isLast = false, onClick = { basicsMode = "gender" })
                    IconListItem("年龄", value = ageOptions.firstOrNull { it.first == state.ageStage }?.second ?: "未填写", onClick = { basicsMode = "age" })
                }
                Spacer(Modifier.height(12.dp))
                AppCard(testTag = "profile-edit-content.profile-edit-content.bindings") {
                    IconListItem("手机号", value = state.bindLabel, isFirst = true, isLast = false, onClick = onOpenBindPhone)
                    // When bound, the row shows the WeChat nickname, falling back to the bound
                    // text only if that nickname is null; when unbound, it shows the unbound text.
                    IconListItem("微信", value = if (state.bindInfo.bound) state.bindInfo.nickname ?: "已绑定" else "未绑定", isLast = false, onClick = onOpenBindWechat)
                    // This row shows no status value and only opens the identity page.
                    IconListItem("实名认证", onClick = onOpenIdentity)
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
    // Drawn outside the Column so it overlays the page. Dismissing clears basicsMode directly,
    // while a save closes it only through the version bump. The dialog stays open, showing
    // isSavingOptions, until that bump arrives.
    basicsMode?.let { mode ->
        ProfileBasicsDialog(
            gender = state.gender,
            age = state.ageStage,
            mode = mode,
            isSaving = state.isSavingOptions,
            footnote = state.notice,
            onDismiss = { basicsMode = null },
            onSave = onSaveBasics,
        )
    }
}

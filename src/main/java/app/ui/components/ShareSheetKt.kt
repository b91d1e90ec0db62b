/*
 * Shows a bottom sheet for sharing content identified by kind and id. ContentShareSheet fetches a
 * PublicShareLink in a LaunchedEffect and shows a placeholder sheet with a retry button until the
 * link is present. It then passes the loaded text and a WeChat callback to PublicShareSheet, which
 * builds the action buttons and routes each one to a private helper for WeChat, clipboard or
 * system sharing. Small MutableState extensions wrap the reads and writes of the link, error and
 * retry-counter states.
 */
package app.ui.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

import app.ads.PublicShareLink
import app.startup.AppContainer
import app.startup.LoadResult
import app.ui.theme.AppTheme
import app.ui.LocalAppTheme
import app.wechat.WxActionResult

/**
 * Renders either the loading/error placeholder or the full PublicShareSheet. The "invite" kind
 * changes the title and makes the copy action use the link URL instead of the display text.
 */
@Composable
fun ContentShareSheet(
  kind: String,
  id: String,
  onPoster: (() -> Unit)? = null,
  onFaceToFace: (() -> Unit)? = null,
  onDismiss: () -> Unit,
) {
  val container = LocalAppTheme.current
  val api = container.getNotificationService()
  val notify = LocalAppMessage.current
  // All three states are keyed on kind and id, so switching content starts again with no link, no
  // error and a retry count of zero.
  val shareState = remember(kind, id) { mutableStateOf<PublicShareLink?>(null) }
  val errorState = remember(kind, id) { mutableStateOf<String?>(null) }
  val retryState = remember(kind, id) { mutableStateOf(0) }
  val retryCount = retryState.getRetryCount()

  // Reloads the link whenever the content or the retry counter changes.
  LaunchedEffect(kind, id, retryCount) {
    // Clearing the error first makes the placeholder show the loading text again during a retry; a
    // link that is already stored is left as it is.
    errorState.storeErrorMessage(null)
    // On failure only the message is stored, so shareState stays null and the placeholder branch
    // remains active.
    when (val result = api.fetchShareLink(kind, id)) {
      is LoadResult.Success -> shareState.updateShareResult(result.value)
      is LoadResult.Failure -> errorState.storeErrorMessage(result.error.message)
    }
  }

  val link = shareState.getShareResult()
  if (link == null) {
    // Placeholder sheet while the link is loading or after loading failed.
    AppBottomSheet(onDismiss = onDismiss, title = "分享") {
      AppText(
        text = errorState.peekErrorMessage() ?: "正在生成分享链接…",
        style = AppTheme.type.body,
        color = AppTheme.colors.textPrimary,
      )
      AppSheetActions {
        // The retry button appears only after a failure. Pressing it raises the counter, for
        // example from 0 to 1, which changes a LaunchedEffect key and runs the fetch again.
        if (errorState.peekErrorMessage() != null) {
          val retry = remember(retryState) {
            { retryState.storeRetryCount(retryState.peekRetryCount() + 1) }
          }
          AppBlockButton(
            text = "重试",
            onClick = retry,
          )
        }
        onFaceToFace?.let { callback ->
          val faceToFace = remember(onDismiss, callback) {
            { onDismiss(); callback() }
          }
          AppBlockButton(
            text = "面对面邀请",
            onClick = faceToFace,
            style = ButtonStyle.Outline,
          )
        }
        AppBlockButton(
          text = "取消",
          onClick = onDismiss,
          style = ButtonStyle.Text,
        )
      }
    }
    // Returning here keeps every share action out of the placeholder, because they all need a
    // loaded link.
    return
  }
  val shareText = link.displayText
  val shareTitle = if (kind == "invite") "邀请好友" else "分享"
  // For any kind other than "invite" this stays null, so PublicShareSheet labels and performs the
  // copy action on the display text.
  val invitationUrl = if (kind == "invite") link.url else null
  // The lambda is rebuilt only when a captured value changes. Its Boolean picks moments when true
  // and a friend chat when false.
  val wechatAction = remember(container, link, notify, onDismiss) {
    { toMoments: Boolean ->
      shareToWeChat(
        container = container,
        link = link,
        notify = notify,
        onDismiss = onDismiss,
        toMoments = toMoments,
      )
    }
  }
  PublicShareSheet(
    text = shareText,
    onDismiss = onDismiss,
    onPoster = onPoster,
    title = shareTitle,
    copyTargetUrl = invitationUrl,
    onFaceToFace = onFaceToFace,
    onWeChatShare = wechatAction,
  )
}

/**
 * Renders the share actions for text that is already prepared. A null optional callback drops its
 * button, while system share, copy and cancel are always shown.
 */
@Composable
fun PublicShareSheet(
  text: String,
  onDismiss: () -> Unit,
  onPoster: (() -> Unit)? = null,
  title: String = "分享",
  copyTargetUrl: String? = null,
  onFaceToFace: (() -> Unit)? = null,
  onWeChatShare: ((Boolean) -> Unit)? = null,
) {
  val context = LocalContext.current
  val notify = LocalAppMessage.current
  AppBottomSheet(onDismiss = onDismiss, title = title) {
    AppText(
      text = text,
      style = AppTheme.type.body,
      color = AppTheme.colors.textPrimary,
    )
    AppSheetActions {
      onWeChatShare?.let { callback ->
        val wechatFriend = remember(callback) { { callback(false) } }
        AppBlockButton(
          text = "微信好友",
          onClick = wechatFriend,
        )
        val moments = remember(callback) { { callback(true) } }
        AppBlockButton(
          text = "朋友圈",
          onClick = moments,
          style = ButtonStyle.Outline,
        )
      }
      val systemShare = remember(context, text, onDismiss, notify) {
        { shareViaSystem(context, text, onDismiss, notify) }
      }
      AppBlockButton(
        text = "系统分享",
        onClick = systemShare,
      )
      // The poster and face-to-face actions close the sheet before they invoke the caller's
      // callback.
      onPoster?.let { callback ->
        val poster = remember(onDismiss, callback) {
          { onDismiss(); callback() }
        }
        AppBlockButton(
          text = "生成邀请海报",
          onClick = poster,
          style = ButtonStyle.Outline,
        )
      }
      // When copyTargetUrl is set, for example to an invite URL, the clipboard receives that URL
      // and the notice names the link; otherwise the whole text is copied.
      val copyLabel = if (copyTargetUrl != null) "复制邀请链接" else "复制文案"
      val copy = remember(context, copyTargetUrl, text, notify, onDismiss) {
        { copyToClipboard(context, copyTargetUrl, text, notify, onDismiss) }
      }
      AppBlockButton(
        text = copyLabel,
        onClick = copy,
        style = ButtonStyle.Outline,
      )
      onFaceToFace?.let { callback ->
        val faceToFace = remember(onDismiss, callback) {
          { onDismiss(); callback() }
        }
        AppBlockButton(
          text = "面对面邀请",
          onClick = faceToFace,
          style = ButtonStyle.Outline,
        )
      }
      AppBlockButton(
        text = "取消",
        onClick = onDismiss,
        style = ButtonStyle.Text,
      )
    }
  }
}

private fun MutableState<PublicShareLink?>.getShareResult(): PublicShareLink? = this.value

private fun MutableState<PublicShareLink?>.updateShareResult(link: PublicShareLink?) {
  this.value = link
}

private fun MutableState<String?>.getErrorMessage(): String? = this.value

private fun MutableState<String?>.setErrorMessage(message: String?) {
  this.value = message
}

private fun MutableState<Int>.getRetryCount(): Int = this.value

private fun MutableState<Int>.setRetryCount(count: Int) {
  this.value = count
}

/**
 * The peek/store helpers forward unchanged to the get/set helpers, which only read or write value.
 */
private fun MutableState<String?>.peekErrorMessage(): String? = getErrorMessage()

private fun MutableState<String?>.storeErrorMessage(message: String?) {
  setErrorMessage(message)
}

private fun MutableState<Int>.peekRetryCount(): Int = getRetryCount()

private fun MutableState<Int>.storeRetryCount(count: Int) {
  setRetryCount(count)
}

/**
 * Only WxActionResult.Sent closes the sheet. A failure shows its message and leaves the sheet open so
 * another action can be chosen.
 */
private fun shareToWeChat(
  container: AppContainer,
  link: PublicShareLink,
  notify: NotifyState,
  onDismiss: () -> Unit,
  toMoments: Boolean,
) {
  when (
    val result = container.shareManager.share(
      title = link.title,
      url = link.url,
      description = link.description,
      toMoments = toMoments,
    )
  ) {
    WxActionResult.Success -> {
      notify.show("已发起微信分享，请在微信中确认")
      onDismiss()
    }
    is WxActionResult.Failure -> notify.show(result.message)
  }
}

private fun copyToClipboard(
  context: Context,
  copyTargetUrl: String?,
  text: String,
  notify: NotifyState,
  onDismiss: () -> Unit,
) {
  val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
  clipboard.setPrimaryClip(
    ClipData.newPlainText("分享文案", copyTargetUrl ?: text),
  )
  notify.show(if (copyTargetUrl != null) "邀请链接已复制" else "文案已复制")
  onDismiss()
}

private fun shareViaSystem(
  context: Context,
  shareText: String,
  onDismiss: () -> Unit,
  notify: NotifyState,
) {
  // runCatching catches an exception from startActivity, such as when no activity can handle the
  // chooser; the sheet then stays open and the notice suggests copying instead.
  runCatching {
    val intent = Intent(Intent.ACTION_SEND).apply {
      type = "text/plain"
      putExtra(Intent.EXTRA_TEXT, shareText)
    }
    context.startActivity(Intent.createChooser(intent, "分享"))
  }.onSuccess {
    onDismiss()
  }.onFailure {
    notify.show("无法打开系统分享，请复制文案")
  }
}

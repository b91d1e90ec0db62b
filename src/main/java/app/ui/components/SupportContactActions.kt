/*
 * Gives its child a callback that acts on a chosen support contact by its kind: it opens a group
 * link or work-chat page, opens the dialer, opens a QR-code sheet, or copies the contact's value
 * to the clipboard. Each selection is first stored in selectedContact, which the sheet and the
 * save callback read later. The sheet shows the QR image with a retry button and can save the
 * image. Saving runs in order: savingQr is set, the system document picker opens, and the picker's
 * result callback loads the image through Coil, writes it as PNG and then clears savingQr.
 */
package app.ui.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap

import app.config.CurrencyUnit

import coil.compose.SubcomposeAsyncImage
import coil.imageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import app.model.SupportContact

import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens

/**
 * Default value is a lambda that ignores its message, so reading it without a provider does
 * nothing.
 */
val LocalToastCallback = staticCompositionLocalOf { { _: String -> } }
/**
 * Supplies customer-service contact actions to its child and shows the WeChat QR code bottom sheet.
 */
@Composable
internal fun SupportContactActions(
  content: @Composable (onContactSelected: (SupportContact) -> Unit) -> Unit,
) {
  val context = LocalContext.current
  val notify = LocalAppMessage.current
  val scope = rememberCoroutineScope()
  // Set on every selection before the kind is checked, so the sheet and a later save both use the
  // last contact chosen.
  var selectedContact by remember { mutableStateOf<SupportContact?>(null) }
  var sheetOpen by remember { mutableStateOf(false) }
  // True from the save tap until the write ends or the picker is cancelled; while true the sheet
  // cannot be dismissed or dragged and the save button is disabled.
  var savingQr by remember { mutableStateOf(false) }
  // Part of the key around the QR image, so each retry tap discards the failed image composable
  // and starts a new load.
  var qrImageAttempt by remember { mutableIntStateOf(0) }
  val saveQrLauncher = rememberLauncherForActivityResult(
    ActivityResultContracts.CreateDocument("image/png"),
  ) { uri ->
    if (uri == null) {
      // A cancelled picker returns null; without this reset the save button would stay disabled.
      savingQr = false
      return@rememberLauncherForActivityResult
    }
    // Load the QR image through the image loader and write it as PNG into the chosen document.
    scope.launch {
      // Any exception in this block gives saved = false, including a failed load, a null stream or
      // a compress that returns false.
      val saved = withContext(Dispatchers.IO) {
        runCatching {
          val request = ImageRequest.Builder(context)
            .data(CurrencyUnit.resolveUrl(selectedContact?.qrUrl.orEmpty()))
            .allowHardware(false)
            .build()
          val image = context.imageLoader
            .execute(request) as? SuccessResult
            ?: error("图片加载失败")
          context.contentResolver.openOutputStream(uri)?.use { output ->
            val bitmap = image.drawable.toBitmap()
            // PNG is lossless, so the quality value 100 has no effect.
            check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output))
          } ?: error("无法保存图片")
        }.isSuccess
      }
      // Runs after withContext returns, back on the composition's scope.
      savingQr = false
      notify.show(if (saved) "二维码已保存" else "二维码保存失败，请重试")
    }
  }
  // Kinds not matched below only update selectedContact.
  val handleContactSelected = { contact: SupportContact ->
    selectedContact = contact
    when (contact.kind) {
      "qq_group" -> {
        val groupUrl = contact.url
        if (groupUrl.isNullOrBlank()) {
          copyToClipboard(context, notify, "QQ群号", contact.value)
        } else {
          runCatching {
            val uri = Uri.parse(groupUrl)
            // Only https links are opened; any other scheme throws and falls through to copying
            // the group number.
            check(uri.scheme == "https")
            context.startActivity(Intent(Intent.ACTION_VIEW, uri))
          }.onFailure {
            if (contact.value.isNotBlank()) {
              copyToClipboard(context, notify, "QQ群号", contact.value)
            } else {
              notify.show("暂时无法打开入群链接，请稍后重试")
            }
          }
        }
      }

      "wechat" -> {
        // With no QR image to show, the ID is copied instead of opening the sheet.
        if (contact.qrUrl.isNullOrBlank()) {
          copyToClipboard(context, notify, "客服微信号", contact.value)
        } else {
          sheetOpen = true
        }
      }

      "wecom" -> {
        runCatching {
          val url = contact.url
          // Any exception in parsing, the check or startActivity goes to onFailure below.
          val uri = Uri.parse(url).normalizeScheme()
          check(
            uri.scheme == "https" && uri.host.equals("work.weixin.qq.com", ignoreCase = true) &&
              uri.userInfo == null && uri.port in listOf(-1, 443) &&
              uri.fragment == null && uri.path?.matches(Regex("/(?:kfid|kf)/[A-Za-z0-9]+/?")) == true,
          )
          context.startActivity(Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE))
        }.onFailure {
          notify.show("暂时无法打开在线客服，请稍后重试或使用其他客服方式")
        }
      }

      "phone" -> runCatching {
        // Opens the dialer with the number filled in; if no app handles it, the number is copied
        // instead.
        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", contact.value, null)))
      }.onFailure { copyToClipboard(context, notify, "客服电话", contact.value) }
    }
  }
  content(handleContactSelected)
  if (sheetOpen) {
    AppBottomSheet(
      onDismiss = { if (!savingQr) sheetOpen = false },
      dismissEnabled = !savingQr,
      title = "微信客服",
    ) {
      Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(SizeTokens.instance.spaceS),
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        // Keyed by URL and attempt count, so either change reloads the image.
        key(selectedContact?.qrUrl.orEmpty(), qrImageAttempt) {
          SubcomposeAsyncImage(
            model = CurrencyUnit.resolveUrl(selectedContact?.qrUrl.orEmpty()),
            contentDescription = "微信客服二维码",
            modifier = Modifier.widthIn(max = 240.dp).fillMaxWidth().aspectRatio(1f).background(Color.White),
            loading = { AppLoadingBlock(label = "二维码加载中") },
            error = {
              Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                AppButton(
                  "图片加载失败，重试",
                  { qrImageAttempt++ },
                  style = ButtonStyle.Text,
                  size = ButtonSize.Sm,
                )
              }
            },
          )
        }
        // The ID line and its copy button only appear when the contact has a non-blank value.
        if (!selectedContact?.value.isNullOrBlank()) {
          AppText(selectedContact?.value.orEmpty(), style = AppTheme.type.body, color = AppTheme.colors.textSecondary)
        }
      }
      AppSheetActions {
        AppButtonRow {
          if (!selectedContact?.value.isNullOrBlank()) {
            AppButton("复制微信号", { copyToClipboard(context, notify, "客服微信号", selectedContact?.value.orEmpty()) }, Modifier.weight(1f), style = ButtonStyle.Outline, size = ButtonSize.Lg)
          }
          AppButton(
            if (savingQr) "保存中…" else "保存二维码",
            {
              // Set before launching so the button disables at once; the launcher callback clears
              // it.
              savingQr = true
              // The argument is the suggested file name; if launching throws, the flag is reset
              // here because no result will arrive.
              runCatching { saveQrLauncher.launch("客服二维码.png") }
                .onFailure {
                  savingQr = false
                  notify.show("暂时无法保存图片，请稍后重试")
                }
            },
            modifier = Modifier.weight(1f),
            enabled = !savingQr,
            loading = savingQr,
            size = ButtonSize.Lg,
          )
        }
      }
    }
  }
}
/**
 * The label is used both as the clip label and in the message shown after copying.
 */
private fun copyToClipboard(context: Context, notify: NotifyState, label: String, value: String) {
  val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
  clipboard.setPrimaryClip(ClipData.newPlainText(label, value))
  notify.show("$label 已复制")
}

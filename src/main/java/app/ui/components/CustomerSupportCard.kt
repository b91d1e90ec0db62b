/*
 * Shows a support-contact card with one row per contact channel that has data, and a bottom sheet
 * for the WeChat QR code. Each row's click handler either opens a link, shows the sheet or copies
 * text to the clipboard, with status messages through `statusViewModel`. The sheet and the
 * save-to-file flow share `wechatQrSheet`, `savingQr` and `qrRetryCount`. `savingQr` is set when
 * the save button is pressed and cleared by the document launcher's callback or by a failed
 * launch, and it blocks dismissing the sheet in the meantime.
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
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import app.model.PlatformInfo
import app.theme.AppDimens
import app.theme.AppTheme
import app.util.AppInfo
import coil.compose.SubcomposeAsyncImage
import coil.imageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun CustomerSupportCard(support: PlatformInfo) {

    // When there is no contact at all, nothing is drawn and no launcher or state below is set up.
    if (!support.hasSupportContact) return

    val context = LocalContext.current
    val statusViewModel = LocalNavigationStatus.current
    val scope = rememberCoroutineScope()
    // A channel counts as present if either its text field or its URL is non-blank, so each
    // handler must cope with one of the pair being blank.
    val hasQqGroup = support.supportQqGroupNumber.isNotBlank() ||
        support.supportQqGroupUrl.isNotBlank()
    val hasWechat = support.supportWechat.isNotBlank() ||
        support.supportWechatQrUrl.isNotBlank()
    var wechatQrSheet by remember { mutableStateOf(false) }
    var savingQr by remember { mutableStateOf(false) }
    var qrRetryCount by remember { mutableIntStateOf(0) }
    // Fires after the system file picker returns; a null `uri` means the user cancelled, so only
    // the busy flag is cleared.
    val saveQrCode = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("image/png"),
    ) { uri ->
        if (uri == null) {
            savingQr = false
        } else {
            scope.launch {
                val saved = withContext(Dispatchers.IO) {
                    runCatching {
                        // The image is requested again through Coil rather than taken from the
                        // on-screen composable, and hardware bitmaps are disabled because
                        // `toBitmap()` and `compress` need readable pixels.
                        val request = ImageRequest.Builder(context)
                            .data(AppInfo.toImageUrl(support.supportWechatQrUrl))
                            .allowHardware(false)
                            .build()
                        // A non-success result, a null output stream or a `compress` returning
                        // false all throw inside `runCatching`, so each case ends as `saved ==
                        // false`.
                        val drawable = (context.imageLoader.execute(request) as? SuccessResult)?.drawable
                            ?: error("图片加载失败")
                        checkNotNull(context.contentResolver.openOutputStream(uri)) { "无法保存图片" }
                            .use { output ->
                                check(drawable.toBitmap().compress(Bitmap.CompressFormat.PNG, 100, output))
                            }
                    }.isSuccess
                }
                // Runs back on the composition's scope after either outcome, which re-enables the
                // save button and sheet dismissal.
                savingQr = false
                statusViewModel.show(if (saved) "二维码已保存" else "二维码保存失败，请重试")
            }
        }
    }

    // `label` is used both as the clip label and in the confirmation message.
    fun copyText(label: String, text: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
        statusViewModel.show("$label 已复制")
    }

    // Prefers the group link. If the link fails, it falls back to copying the group number.
    fun openQq() {
        val groupUrl = support.supportQqGroupUrl
        if (groupUrl.isNotBlank()) {
            val opened = runCatching {
                val uri = Uri.parse(groupUrl)
                // Any non-https scheme throws here. So does a missing handler activity on
                // `startActivity`. Both are treated as a failed open.
                check(uri.scheme == "https")
                context.startActivity(Intent(Intent.ACTION_VIEW, uri))
            }.isSuccess
            if (!opened) {
                // Only reached on a failed open, so the number is copied only when it exists;
                // otherwise the user just gets a message.
                if (support.supportQqGroupNumber.isNotBlank()) {
                    copyText("QQ群号", support.supportQqGroupNumber)
                } else {
                    statusViewModel.show("暂时无法打开入群链接，请稍后重试")
                }
            }
            return
        }
        // With a blank URL, `hasQqGroup` implies the number is non-blank, so this row never copies
        // an empty string.
        copyText("QQ群号", support.supportQqGroupNumber)
    }

    // A QR URL takes priority over the plain ID; with no QR URL, `hasWechat` guarantees the ID is
    // non-blank.
    fun openWechat() {
        if (support.supportWechatQrUrl.isNotBlank()) {
            wechatQrSheet = true
        } else {
            copyText("客服微信号", support.supportWechat)
        }
    }

    fun openWecom() {
        val opened = runCatching {
            // `normalizeScheme` lowercases the scheme, so an upper-case `HTTPS` still passes the
            // scheme check below.
            val uri = Uri.parse(support.supportWecomUrl).normalizeScheme()
            // Only plain HTTPS WeCom customer-service links are opened
            check(
                uri.scheme == "https" &&
                    uri.host.equals("work.weixin.qq.com", ignoreCase = true) &&
                    uri.userInfo == null &&
                    uri.port in listOf(-1, 443) &&
                    uri.fragment == null &&
                    uri.path.orEmpty().matches(Regex("/(?:kfid|kf)/[A-Za-z0-9]+/?")),
            )
            // Example: a path `/kfid/Ab12/` on the default port passes; a path `/kf/Ab12/x`, an
            // explicit port 8443 or a `#` fragment fails `check` and lands in the failure message.
            context.startActivity(
                Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)
            )
        }.isSuccess
        if (!opened) {
            statusViewModel.show("暂时无法打开在线客服，请稍后重试或使用其他客服方式")
        }
    }

    // Row order is fixed here, and `listOfNotNull` drops channels without data, so the indices
    // below refer to the filtered list.
    val contacts = listOfNotNull(
        if (support.supportWecomUrl.isNotBlank()) {
            Triple("企业微信在线客服", AppIcons.chatIcon(), ::openWecom)
        } else {
            null
        },
        if (hasWechat) {
            Triple("微信客服", AppIcons.chatIcon(), ::openWechat)
        } else {
            null
        },
        if (hasQqGroup) {
            Triple("客服QQ群", AppIcons.qqIcon(), ::openQq)
        } else {
            null
        },
        if (support.supportPhone.isNotBlank()) {
            // The phone row has no dedicated handler; tapping it only copies the number.
            Triple("客服电话", AppIcons.phoneIcon()) { copyText("客服电话", support.supportPhone) }
        } else {
            null
        },
    )

    Column(
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.medium),
    ) {
        SectionHeader(title = "客服服务")

        AppCard {
            // `isFirst`/`isLast` come from the filtered list. With two rows, index 0 is first and
            // index 1 is last.
            contacts.forEachIndexed { index, (title, icon, onClick) ->
                ContactRow(
                    title = title,
                    subtitle = when (title) {
                        "企业微信在线客服" -> "点击进入在线客服"
                        "微信客服" -> support.supportWechat.ifBlank { "查看客服二维码" }
                        "客服QQ群" -> support.supportQqGroupNumber.ifBlank { "点击加入交流群" }
                        else -> support.supportPhone
                    },
                    icon = icon,
                    isFirst = index == 0,
                    isLast = index == contacts.lastIndex,
                    onClick = onClick,
                )
            }
        }
    }

    // The sheet stays in the composition only while `wechatQrSheet` is true.
    if (wechatQrSheet) {
        AppBottomSheet(
            onDismiss = {
                if (!savingQr) wechatQrSheet = false
            },
            dismissEnabled = !savingQr,
            title = "微信客服",
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(AppDimens.gapSmall),
            ) {
                // Changing either key value discards the image composable and starts a fresh load.
                // Each retry tap raises the count from 0 to 1, then 2, and so on.
                key(support.supportWechatQrUrl, qrRetryCount) {
                    SubcomposeAsyncImage(
                        model = AppInfo.toImageUrl(support.supportWechatQrUrl),
                        contentDescription = "微信客服二维码",
                        modifier = Modifier
                            .widthIn(max = 240.dp)
                            .fillMaxWidth()
                            .aspectRatio(1f)
                            .background(Color.White),
                        loading = {
                            AppLoadingIndicator(modifier = Modifier.fillMaxSize().wrapContentSize())
                        },
                        error = {
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center,
                            ) {
                                // This is the only way to reload after a failed load; it just
                                // bumps `qrRetryCount`.
                                ActionButton(
                                    text = "图片加载失败，重试",
                                    variant = ButtonVariant.Text,
                                    size = ButtonSize.Sm,
                                    onClick = { qrRetryCount += 1 },
                                )
                            }
                        },
                    )
                }

                // The QR sheet can open with a blank ID, so the ID text and its copy button appear
                // only when it exists.
                if (support.supportWechat.isNotBlank()) {
                    AppText(
                        text = support.supportWechat,
                        color = AppTheme.colors.textSecondary,
                        style = AppTheme.typography.body,
                    )
                }

                AppSheetActions {
                    ActionButtonRow {
                        if (support.supportWechat.isNotBlank()) {
                            ActionButton(
                                text = "复制微信号",
                                variant = ButtonVariant.Outline,
                                size = ButtonSize.Lg,
                                modifier = Modifier.weight(1f),
                                onClick = { copyText("客服微信号", support.supportWechat) },
                            )
                        }
                        // Disabled while saving so a second picker cannot be launched before the
                        // first callback clears `savingQr`.
                        ActionButton(
                            text = if (savingQr) "保存中…" else "保存二维码",
                            modifier = Modifier.weight(1f),
                            size = ButtonSize.Lg,
                            enabled = !savingQr,
                            loading = savingQr,
                            onClick = {
                                savingQr = true
                                try {
                                    // The string is only the name suggested in the picker; the
                                    // user may change it.
                                    saveQrCode.launch("客服二维码.png")
                                } catch (_: Throwable) {
                                    // If launching throws, no callback will come, so the flag is
                                    // cleared here to avoid a permanently busy button.
                                    savingQr = false
                                    statusViewModel.show("暂时无法保存图片，请稍后重试")
                                }
                            },
                        )
                    }
                }
            }
        }
    }
}

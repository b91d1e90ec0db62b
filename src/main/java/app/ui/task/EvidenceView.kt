/*
 * Shows a task evidence image as a tappable thumbnail that opens a full-screen dialog preview, and
 * draws a numbered step heading. References that start with "private:" are fetched as bytes
 * through the optional downloader inside a LaunchedEffect. All other references go through
 * ImageModels.resolve straight to the image loader. Loading, error and reload state live in
 * remembered values, and one thumbnail lambda draws the image both inline and in the dialog. The
 * aspect ratio starts at the caller's value and is replaced by the decoded image's intrinsic size
 * after a successful load.
 */
package app.ui.task

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.SubcomposeAsyncImage
import app.ui.components.ActionButton
import components.AppIconButton
import app.ui.components.AppIcons
import app.ui.components.AppText
import app.ui.components.ButtonSize
import app.ui.components.ButtonVariant
import core.Outcome
import data.ImageDownloader
import errors.ErrorMessages
import media.ImageModels
import app.theme.AppDimens
import theme.AppTheme

@Composable
internal fun TaskEvidenceImage(
    url: String,
    description: String,
    imageDownload: ImageDownloader? = null,
    initialAspectRatio: Float = 1f,
) {
    // These four states are keyed on url and imageDownload, so either change discards the
    // downloaded bytes, the error and the reload count. Preview visibility and aspect ratio reset
    // only when url changes.
    var bytes by remember(url, imageDownload) { mutableStateOf<ByteArray?>(null) }
    var errorMessage by remember(url, imageDownload) { mutableStateOf<String?>(null) }
    // Private references start in the loading state, so the first frame shows the loading text
    // rather than handing null bytes to the image loader before the effect has run.
    var isLoading by remember(url, imageDownload) { mutableStateOf(url.startsWith("private:")) }
    // Only ever incremented by the reload buttons. Each change restarts the LaunchedEffect and
    // re-keys the image composable below.
    var reloadToken by remember(url, imageDownload) { mutableIntStateOf(0) }
    var previewVisible by remember(url) { mutableStateOf(false) }
    // Because this is keyed only on url, a new initialAspectRatio passed with the same url is
    // ignored until the url changes.
    var aspectRatio by remember(url) { mutableFloatStateOf(initialAspectRatio) }
    // In preview tooling the model becomes null, so no download or image request is made.
    val inspectionMode = LocalInspectionMode.current

    // Private references are downloaded as bytes; other references are loaded directly by the image loader.
    LaunchedEffect(url, imageDownload, reloadToken) {
        // Non-private references never enter the download path, so isLoading keeps its initial
        // false for them.
        if (!url.startsWith("private:")) return@LaunchedEffect
        isLoading = true
        // The old error is cleared before a retry so the loading text replaces it. Bytes from an
        // earlier success are kept until a new success overwrites them.
        errorMessage = null
        try {
            val download = imageDownload
            // Without a downloader the error view with its reload button appears, and every reload
            // ends the same way until a downloader is supplied.
            if (download == null) {
                errorMessage = "凭证暂不可读取"
                return@LaunchedEffect
            }
            // Only the prefix is stripped, so "private:abc" is requested as "abc". A Failure is
            // turned into display text by ErrorMessages.describe.
            when (val result = download.download(url.removePrefix("private:"))) {
                is Outcome.Success -> bytes = result.value
                is Outcome.Failure -> errorMessage = ErrorMessages.describe(result.error)
            }
        } finally {
            // The finally block runs on success, failure, the early return and coroutine
            // cancellation, so the loading state cannot stay stuck on.
            isLoading = false
        }
    }

    // For private references the model is the downloaded byte array, which is null until a
    // download succeeds.
    val uriModel = when {
        inspectionMode -> null
        url.startsWith("private:") -> bytes
        else -> ImageModels.resolve(url)
    }
    // The lambda takes the caller's modifier, so the inline thumbnail and the dialog render from
    // the same state and both reload buttons bump the same token.
    val thumbnailContent: @Composable (Modifier) -> Unit = { modifier ->
        if (isLoading || errorMessage != null) {
            Box(
                modifier = modifier,
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(AppDimens.itemSpacing),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    AppText(
                        text = if (isLoading) "图片加载中" else errorMessage.orEmpty(),
                        color = if (isLoading) AppTheme.colors.onSurfaceVariant else AppTheme.colors.error,
                        style = AppTheme.typography.body,
                    )
                    // The reload button is hidden while a download runs, so this view cannot start
                    // overlapping retries.
                    if (!isLoading) {
                        ActionButton(
                            text = "重新加载图片",
                            onClick = { reloadToken += 1 },
                            variant = ButtonVariant.Text,
                            size = ButtonSize.Sm,
                        )
                    }
                }
            }
        } else {
            // Keyed on the reload counter so a retry starts a fresh request.
            key(reloadToken) {
                // The null contentDescription leaves labelling to the semantics modifier supplied
                // by each caller. onSuccess derives the ratio from intrinsic size: 1200×800 gives
                // 1.5. A non-positive width or height keeps the previous ratio.
                SubcomposeAsyncImage(
                    model = uriModel,
                    contentDescription = null,
                    modifier = modifier,
                    loading = {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center,
                        ) {
                            AppText(
                                text = "图片加载中",
                                color = AppTheme.colors.onSurfaceVariant,
                                style = AppTheme.typography.body,
                            )
                        }
                    },
                    error = {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(AppDimens.itemSpacing, Alignment.CenterVertically),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            AppText(
                                text = "图片加载失败",
                                color = AppTheme.colors.error,
                                style = AppTheme.typography.body,
                            )
                            // A loader failure is retried through the same token. The key above
                            // then recreates this composable so a new request is made.
                            ActionButton(
                                text = "重新加载图片",
                                onClick = { reloadToken += 1 },
                                variant = ButtonVariant.Text,
                                size = ButtonSize.Sm,
                            )
                        }
                    },
                    onSuccess = { state ->
                        val drawable = state.result.drawable
                        val width = drawable.intrinsicWidth
                        val height = drawable.intrinsicHeight
                        if (width > 0 && height > 0) aspectRatio = width.toFloat() / height.toFloat()
                    },
                    contentScale = ContentScale.Fit,
                )
            }
        }
    }

    // Remembered so the clickable keeps one interaction source across recompositions. Null
    // indication means a tap shows no visual feedback.
    val interactionSource = remember { MutableInteractionSource() }
    // Width fills the parent and height follows from aspectRatio, so the box resizes once
    // onSuccess updates the ratio.
    thumbnailContent(
        Modifier
            .fillMaxWidth()
            .aspectRatio(aspectRatio)
            .clip(RoundedCornerShape(AppDimens.cornerRadius))
            .background(AppTheme.colors.surfaceVariant)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClickLabel = "查看大图",
            ) {
                previewVisible = true
            }
            .semantics { contentDescription = description },
    )
    if (previewVisible) {
        // Turning off the platform default width lets the dialog content fill the whole screen
        // instead of a narrow centred window.
        Dialog(
            onDismissRequest = { previewVisible = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(AppTheme.colors.background)
                    .safeDrawingPadding()
                    .padding(AppDimens.screenPadding),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    AppText(
                        text = description,
                        modifier = Modifier.weight(1f),
                        color = AppTheme.colors.onSurface,
                        style = AppTheme.typography.title,
                    )
                    AppIconButton(
                        imageVector = AppIcons.close,
                        contentDescription = "关闭图片预览",
                        onClick = { previewVisible = false },
                    )
                }
                // The box takes the height left under the title row. Since the image height comes
                // from width divided by aspect ratio, a tall image can exceed that height and be
                // scrolled.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .verticalScroll(rememberScrollState()),
                ) {
                    // This call has no clickable modifier, so tapping the enlarged image does not
                    // reopen the dialog. Its description is the caller's text with a fixed prefix.
                    thumbnailContent(
                        Modifier
                            .fillMaxWidth()
                            .aspectRatio(aspectRatio)
                            .semantics { contentDescription = "完整" + description },
                    )
                }
            }
        }
    }
}

/**
 * Draws the index inside a 24dp primary-coloured circle, followed by the title on the same row.
 */
@Composable
fun TaskStepHeading(
    index: Int,
    title: String,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(AppDimens.itemSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(24.dp)
                .background(AppTheme.colors.primary, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            AppText(
                text = index.toString(),
                color = AppTheme.colors.onPrimary,
                style = AppTheme.typography.title,
            )
        }
        // The weight gives the title all remaining row width after the circle and spacing.
        AppText(
            text = title,
            modifier = Modifier.weight(1f),
            color = AppTheme.colors.onSurface,
            style = AppTheme.typography.title,
        )
    }
}

/*
 * Shows one feedback ticket as a conversation: a header card, the message bubbles, a reply form
 * that can carry up to three uploaded screenshots, and a full-screen pager for viewing message
 * images. FeedbackDetailScreen holds the draft text, the uploaded image strings, the uploading
 * flag and the selected image, and passes them to FeedbackComposer as plain values with callbacks.
 * Picked images go through handlePickedImage, which uploads each one with the caller's
 * onUploadShot and appends the returned string. Sending hands the text and attachments to onSend,
 * and the form is cleared only later, when state.sentVersion grows.
 */
package app.composer

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImage
import coil.compose.rememberAsyncImagePainter
import app.ui.components.AppBlockButton
import app.ui.components.AppButton
import app.ui.components.AppCard
import app.ui.components.ConfiguredIcon
import app.ui.components.AppIcons
import app.ui.components.NotifyState
import app.ui.components.AppTag
import app.ui.components.AppText
import app.ui.components.AppTextField
import app.ui.components.AppTopBar
import app.ui.components.ButtonSize
import app.ui.components.ButtonStyle
import app.ui.components.EmptyState
import app.ui.components.ErrorState
import androidx.compose.foundation.lazy.LazyColumn
import app.ui.components.LoadingSkeleton
import app.ui.components.LocalAppMessage
import app.ui.components.RefreshBox
import app.ui.components.SkeletonVariant
import app.ui.components.appClickable
import app.ui.components.contentWidth as contentMaxWidth
import app.util.DateFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.config.CurrencyUnit
import app.model.FeedbackMessage
import app.model.FeedbackTicketDetail
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens

/**
 * Header card for a loaded ticket: the title and status tag share one row, a caption below shows
 * the ticket id and formatted creation time, and a text button calls onRefresh. The screen passes
 * onRetry as onRefresh, which is the same action the refresh box uses.
 */
@Composable
private fun TicketHead(ticket: FeedbackTicketDetail, onRefresh: () -> Unit) {
    val colors = AppTheme.colors
    AppCard(testTag = "feedback-detail-screen.ticket-head.card") {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppText(
                ticket.title,
                color = colors.textPrimary,
                style = AppTheme.typography.titleMedium,
            )
            // The tag text comes from statusLabel, while its chip state is derived separately from
            // status through getFeedbackStateChipState.
            AppTag(
                ticket.statusLabel,
                getFeedbackStateChipState(ticket.status),
                testTag = "feedback-detail-screen.ticket-head.tag",
            )
        }
        Spacer(Modifier.height(12.dp))
        AppText(
            "工单 #${ticket.id} · ${DateFormatter.format(ticket.createdAt)} 提交",
            color = colors.textSecondary,
            style = AppTheme.typography.caption,
        )
        Spacer(Modifier.height(12.dp))
        AppButton(
            "刷新进度",
            onRefresh,
            variant = ButtonStyle.Text,
            size = ButtonSize.Sm,
            testTag = "feedback-detail-screen.ticket-head.button",
        )
    }
}

/**
 * Stateless reply form: every value comes in as a parameter and every change goes out through a
 * callback, so the caller owns the draft and the attachment list.
 */
@Composable
fun FeedbackComposer(
    draft: String,
    attachments: List<String>,
    uploading: Boolean,
    sending: Boolean,
    onDraftChange: (String) -> Unit,
    onPickImage: () -> Unit,
    onRemoveAttachment: (String) -> Unit,
    onSend: () -> Unit,
) {
    val colors = AppTheme.colors
    // A draft of "   " with no attachments keeps sending disabled, while the same draft with one
    // attachment enables it, as long as no send or upload is running.
    val sendEnabled = (!draft.isBlank() || attachments.isNotEmpty()) && !sending && !uploading
    Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
        AppText(
            "补充说明",
            color = colors.textPrimary,
            style = AppTheme.typography.sectionTitle,
        )
        Spacer(Modifier.height(SizeTokens.spaceMd))
        // The input is locked only while sending; it stays editable during an image upload.
        AppTextField(
            value = draft,
            onValueChange = onDraftChange,
            hint = "可填写文字或仅上传图片",
            minLines = 5,
            maxLines = 8,
            enabled = !sending,
            placeholder = "继续留言（可选）",
            testTag = "feedback-detail-screen.composer.input",
        )
        Spacer(Modifier.height(SizeTokens.spaceSm))
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            AppText(
                "文字或图片至少一项，字数不限；补充后工单会重新进入待处理状态",
                modifier = Modifier.weight(1f),
                color = colors.textSecondary,
                style = AppTheme.typography.caption,
            )
        }
        Spacer(Modifier.height(SizeTokens.spaceMd))
        AppText(
            "添加截图（可选，最多 3 张）",
            color = colors.textPrimary,
            style = AppTheme.typography.labelMedium,
        )
        Spacer(Modifier.height(SizeTokens.spaceXs))
        // Enabled only when idle and while fewer than three attachments are queued, which matches
        // the guard in handlePickedImage. With three attachments the button stays disabled until
        // one is removed.
        AppBlockButton(
            text = if (uploading) "上传中…" else "选择图片",
            onClick = onPickImage,
            style = ButtonStyle.Outline,
            enabled = !uploading && !sending && attachments.size < 3,
            loading = uploading,
        )
        if (attachments.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each remove callback captures its own uri, so the exact string shown is the one
                // handed back to the caller.
                attachments.forEach { uri -> PendingAttachment(uri, { onRemoveAttachment(uri) }) }
            }
        }
        Spacer(Modifier.height(SizeTokens.spaceMd))
        // This form does not clear itself after sending; the parent resets it.
        AppBlockButton(
            text = if (sending) "发送中…" else "发送补充说明",
            onClick = onSend,
            enabled = sendEnabled,
            loading = sending,
        )
    }
}

/**
 * One chat bubble. Support messages align left under the author's name, and the user's own
 * messages align right under "我". Each bubble is 90% of the row width, and its color is chosen by
 * fromSupport. Text and thumbnails appear only when present, with a spacer between them only when
 * both appear.
 */
@Composable
private fun MessageBubble(message: FeedbackMessage, onOpenImage: (Int) -> Unit) {
    val colors = AppTheme.colors
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = if (message.fromSupport) Alignment.Start else Alignment.End,
    ) {
        AppText(
            "${if (message.fromSupport) message.authorName else "我"} · ${DateFormatter.format(message.createdAt)}",
            color = colors.textSecondary,
            style = AppTheme.typography.caption,
        )
        Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = if (message.fromSupport) Arrangement.Start else Arrangement.End,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth(0.9f)
                    .background(
                        if (message.fromSupport) colors.bubbleIncoming else colors.bubbleOutgoing,
                        RoundedCornerShape(16.dp),
                    )
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                if (!message.content.isBlank()) {
                    AppText(
                        message.content,
                        color = colors.textPrimary,
                        style = AppTheme.typography.body,
                    )
                }
                if (message.images.isNotEmpty()) {
                    if (!message.content.isBlank()) {
                        Spacer(Modifier.height(12.dp))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Only the first three images get thumbnails. Because take keeps the
                        // leading elements, index still matches the position in message.images, so
                        // tapping the second thumbnail opens index 1 of the full list in the
                        // viewer.
                        message.images
                            .take(3)
                            .forEachIndexed { index, uri ->
                                MessageThumb(uri, { onOpenImage(index) })
                            }
                    }
                }
            }
        }
    }
}

/**
 * In preview mode, or once the painter reports an error, the thumbnail falls back to an
 * icon-and-label row. Both forms call onOpenImage when tapped, so a failed thumbnail can still be
 * opened in the viewer. The loading and success states both draw the Image.
 */
@Composable
private fun MessageThumb(imageUrl: String, onOpenImage: () -> Unit) {
    val painter = rememberAsyncImagePainter(CurrencyUnit.resolve(imageUrl))
    if (!LocalInspectionMode.current && painter.state !is AsyncImagePainter.State.Error) {
        Image(
            painter = painter,
            contentDescription = "反馈截图",
            modifier = Modifier
                .size(88.dp)
                .clip(RoundedCornerShape(10.dp))
                .appClickable(onClick = onOpenImage),
            contentScale = ContentScale.Crop,
        )
    } else {
        // Preview mode or failed load: show an icon with a label instead of the picture
        Row(modifier = Modifier.appClickable(onClick = onOpenImage), verticalAlignment = Alignment.Top) {
            ConfiguredIcon(AppIcons.Image, null, Modifier.size(16.dp), AppTheme.colors.textSecondary)
            AppText(
                "反馈截图",
                color = AppTheme.colors.textPrimary,
                style = AppTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Full-screen dark overlay holding a horizontal pager over the images. Tapping the backdrop calls
 * onClose, with no ripple shown.
 */
@Composable
private fun MessageImageViewer(images: List<String>, initialIndex: Int, onClose: () -> Unit) {
    // coerceIn requires max >= min, so the upper bound is floored at 0 to keep an empty list from
    // throwing. With 3 images, an initialIndex of 5 starts on page 2 and an initialIndex of -1
    // starts on page 0.
    val pagerState = rememberPagerState(
        initialPage = initialIndex.coerceIn(0, (images.size - 1).coerceAtLeast(0)),
        pageCount = { images.size },
    )
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.94f))
            .appClickable(indication = null, onClick = onClose),
        contentAlignment = Alignment.TopStart,
    ) {
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
        ) { page ->
            MediaImage(
                images.getOrNull(page),
                modifier = Modifier
                    .fillMaxSize()
                    .padding(SizeTokens.spaceMd),
                contentScale = ContentScale.Fit,
            )
        }
        // The counter is one-based and hidden when there is only one image; on the second of three
        // pages it reads "2 / 3".
        if (images.size > 1) {
            AppText(
                "${pagerState.currentPage + 1} / ${images.size}",
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = SizeTokens.spaceXl),
                color = Color.White,
                style = AppTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * 64dp preview of a queued attachment, with a muted background behind the image and an outline
 * remove button of the same width below it.
 */
@Composable
private fun PendingAttachment(uri: String, onRemove: () -> Unit) {
    val colors = AppTheme.colors
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
        Box(
            modifier = Modifier
                .size(64.dp)
                .background(colors.surfaceMuted, RoundedCornerShape(SizeTokens.radiusSm)),
        ) {
            MediaImage(uri, Modifier.fillMaxSize(), ContentScale.Crop)
        }
        AppButton(
            "移除",
            onRemove,
            Modifier.width(64.dp),
            ButtonStyle.Outline,
            ButtonSize.Xs,
        )
    }
}

// Ignores the pick while an upload is running or when three attachments are already queued.
private fun handlePickedImage(
    scope: CoroutineScope,
    pendingUris: MutableState<List<String>>,
    uploadingShot: MutableState<Boolean>,
    onUploadShot: suspend (Uri) -> Result<String>,
    messageHost: NotifyState,
    uri: Uri?,
) {
    // A null uri means the picker returned nothing, so the call ends here.
    val picked = uri ?: return
    if (pendingUris.value.size >= 3 || uploadingShot.value) return
    // The flag is set before launching rather than inside the coroutine, so a second pick that
    // arrives before the coroutine runs is already rejected. Since only one upload runs at a time,
    // the size check keeps the list at three at most.
    uploadingShot.value = true
    scope.launch {
        // On success the string returned by onUploadShot is appended, not the local uri. On
        // failure the error's message is shown if it has one, and the list is left unchanged.
        onUploadShot(picked)
            .onSuccess { url -> pendingUris.value = pendingUris.value + url }
            .onFailure { error -> error.message?.let(messageHost::showMessage) }
        // Reached after either outcome, so the picker and send buttons are re-enabled once the
        // upload settles.
        uploadingShot.value = false
    }
}

/**
 * Stateful entry point. It chooses between the loading, not-found, error and content views from
 * state, and keeps the composer and viewer state locally.
 */
@Composable
fun FeedbackDetailScreen(
    state: FeedbackDetailState,
    onSend: (String, List<String>) -> Unit,
    onUploadShot: suspend (Uri) -> Result<String>,
    onConsumeSendError: () -> Unit,
    onRetry: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onClose: () -> Unit = onBack,
) {
    AppTheme.colors
    val messageHost = LocalAppMessage.current
    val scope = rememberCoroutineScope()
    val composerScrollState = rememberLazyListState()
    // continueText and pendingUris are saveable, so a draft survives recreation. uploadingShot and
    // selectedImage use plain remember and start again as false and null.
    val continueText = rememberSaveable { mutableStateOf("") }
    val pendingUris = rememberSaveable { mutableStateOf(emptyList<String>()) }
    val uploadingShot = remember { mutableStateOf(false) }
    val selectedImage = remember { mutableStateOf<Pair<FeedbackMessage, Int>?>(null) }

    // Keyed on sendError: each new non-null error is shown through the message host and then
    // reported back through onConsumeSendError. A null value does nothing.
    LaunchedEffect(state.sendError) {
        state.sendError?.let {
            messageHost.showMessage(it)
            onConsumeSendError()
        }
    }

    // A newer sent version means the last reply went through, so the composer is reset
    val lastSentVersion = rememberSaveable { mutableIntStateOf(0) }
    // Comparing against the last seen version means an equal or lower sentVersion never wipes the
    // draft. For example, going from 2 to 3 clears the text and attachments, and a later run still
    // at 3 does nothing.
    LaunchedEffect(state.sentVersion) {
        if (state.sentVersion > lastSentVersion.intValue) {
            lastSentVersion.intValue = state.sentVersion
            continueText.value = ""
            pendingUris.value = emptyList()
        }
    }

    // Picker results are routed to handlePickedImage together with the screen's shared state
    // holders.
    val pickImage = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
        onResult = { uri ->
            handlePickedImage(scope, pendingUris, uploadingShot, onUploadShot, messageHost, uri)
        },
    )

    // imePadding keeps the content above the soft keyboard, so the composer at the end of the list
    // stays reachable while typing.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Transparent)
            .imePadding(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        AppTopBar(
            title = "反馈详情",
            onBack = onBack,
        )

        val ticket = state.ticket
        // Branch order matters here. Loading wins even when a ticket is already present, and the
        // 130003 case must come before the generic null check, or it would never be reached.
        when {
            state.loading -> Column(
                modifier = Modifier.contentMaxWidth().padding(
                    start = AppTheme.spacing.screenPaddingStart,
                    end = AppTheme.spacing.screenPaddingEnd,
                    top = AppTheme.spacing.screenPaddingVertical,
                    bottom = AppTheme.spacing.screenPaddingVertical,
                ),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top,
            ) {
                LoadingSkeleton(SkeletonVariant.Conversation)
            }
            // Only for this errorCode with no ticket does the screen offer a way back to the list
            // instead of a retry. The state's message is preferred over the built-in text.
            ticket == null && state.errorCode == 130003 -> EmptyState(
                "工单不存在",
                Modifier.fillMaxSize(),
                state.errorMessage ?: "它可能已被删除，回列表看看其它工单",
                AppIcons.NotFound,
                "返回列表",
                onBack,
            )
            ticket == null -> {
                val fail = state.errorMessage
                // Falls back to a fixed message when the state carries none, and the retry button
                // calls onRetry.
                val resolvedFail = fail ?: "工单没取到"
                ErrorState(resolvedFail, onRetry, Modifier.fillMaxSize())
            }
            else -> {
                // weight gives the list all the height left under the top bar. The refreshing flag
                // drives the box's indicator, and onRetry is its refresh action.
                RefreshBox(
                    state.refreshing,
                    onRetry,
                    Modifier.weight(1f),
                ) {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize().contentMaxWidth(),
                        state = composerScrollState,
                        contentPadding = PaddingValues(
                            start = AppTheme.spacing.screenPaddingStart,
                            end = AppTheme.spacing.screenPaddingEnd,
                            top = AppTheme.spacing.screenPaddingVertical,
                            bottom = SizeTokens.spaceLg,
                        ),
                        verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceMd),
                    ) {
                        item(key = "head") { TicketHead(ticket, onRetry) }
                        itemsIndexed(
                            items = ticket.messages,
                            key = { index, message -> "msg-${message.id}-$index" },
                        ) { _, message ->
                            MessageBubble(message, { openImage -> selectedImage.value = message to openImage })
                        }
                        item(key = "composer") {
                            FeedbackComposer(
                                draft = continueText.value,
                                attachments = pendingUris.value,
                                uploading = uploadingShot.value,
                                sending = state.sending,
                                onDraftChange = { value -> continueText.value = value },
                                onPickImage = {
                                    pickImage.launch(
                                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                                    )
                                },
                                onRemoveAttachment = { uri -> pendingUris.value = pendingUris.value - uri },
                                onSend = {
                                    val content = continueText.value
                                    onSend(content, pendingUris.value)
                                },
                            )
                        }
                    }
                }
            }
        }
    }
    // The viewer is emitted after the main column, outside the list, and stays until its onClose
    // sets selectedImage back to null.
    selectedImage.value?.let { openImage ->
        val message = openImage.first
        val startIndex = openImage.second
        MessageImageViewer(
            images = message.images,
            initialIndex = startIndex,
            onClose = { selectedImage.value = null },
        )
    }
}

/**
 * Muted placeholder box with a centered image icon, used for missing, loading and failed images
 * alike.
 */
@Composable
private fun ImageFallback(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.background(AppTheme.colors.surfaceMuted),
        contentAlignment = Alignment.Center,
    ) {
        ConfiguredIcon(AppIcons.Image, null, Modifier.size(26.dp), AppTheme.colors.iconMuted)
    }
}

/**
 * When CurrencyUnit.resolve yields null, the placeholder is shown at once and no load starts.
 * Otherwise the placeholder covers both the loading and error states, and the loaded image is
 * drawn with the given content scale.
 */
@Composable
private fun MediaImage(imageUrl: String?, modifier: Modifier, contentScale: ContentScale) {
    val resolvedImageUrl = CurrencyUnit.resolve(imageUrl)
    if (resolvedImageUrl == null) {
        ImageFallback(modifier)
        return
    }
    SubcomposeAsyncImage(
        model = resolvedImageUrl,
        contentDescription = null,
        modifier = modifier,
        loading = { ImageFallback(Modifier.fillMaxSize()) },
        error = { ImageFallback(Modifier.fillMaxSize()) },
        contentScale = contentScale,
    )
}

/*
 * Builds a vertical Android view for one WindMill native ad: a header with label, ad-choice or
 * logo and close button, then a title row, description, video or image media, app details for
 * download ads, and a call-to-action button. While building, views are sorted into contentViews
 * and actionViews, and bindInteraction later hands these lists and closeView to the SDK exactly
 * once. Video playback follows window visibility only between binding and destroy. Media errors
 * reach onMediaError unless the view is already destroyed.
 */
package app.ui.components

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.compose.ui.graphics.toArgb
import app.model.AdDisplayConfig
import coil.imageLoader
import coil.request.ImageRequest
import com.windmill.sdk.WindMillError
import com.windmill.sdk.core.api.ad.feed.WMImage
import com.windmill.sdk.natives.WMNativeAdData
import kotlin.math.roundToInt

/**
 * 展示 WindMill SDK 原生广告数据的视图。
 */
class NativeAdView(
    private val activity: Activity,
    private val adData: WMNativeAdData,
    appearance: NativeAdAppearance,
    private val onMediaError: (WindMillError) -> Unit
) : LinearLayout(activity) {
    private val colors = appearance.colors
    private val typography = appearance.type
    /**
     * Dimensions are converted once from dp to whole pixels by toPx, which multiplies by display
     * density and rounds; for example, 8 dp at density 2.75 becomes 22 px.
     */
    private val spacing = appearance.dimens.spacing.value.toPx()
    private val minTouchSize = AdDisplayConfig.minimumTouchDp.toFloat().toPx()
    /**
     * Filled only during init and passed unchanged to bindViewForInteraction as the content and
     * action view lists.
     */
    private val contentViews = mutableListOf<View>()
    private val actionViews = mutableListOf<View>()
    /**
     * Fixed at construction; it chooses the media branch and decides whether destroy and
     * visibility changes touch playback.
     */
    private val hasVideo: Boolean

    val closeView: TextView

    init {
        orientation = VERTICAL
        val padding = appearance.dimens.padding.value.toPx()
        setPadding(padding, padding, padding, padding)
        setBackgroundColor(colors.background.toArgb())

        val header = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(createText("广告", typography.label.fontSize.value, colors.labelText.toArgb()), LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            // The SDK ad-choice view wins and is first detached from any old parent, since addView
            // throws IllegalStateException for a view that already has one. The logo appears only
            // when adChoice is null, sized minTouchSize wide and one label line tall.
            adData.adChoice?.let { adChoice ->
                (adChoice.parent as? ViewGroup)?.removeView(adChoice)
                addView(adChoice, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
            } ?: adData.adLogo?.let { logo ->
                addView(
                    ImageView(activity).apply {
                        setImageBitmap(logo)
                        contentDescription = "广告来源"
                    },
                    LayoutParams(minTouchSize, typography.label.lineHeight.value.toPx())
                )
            }
        }
        // Kept as a property so bindInteraction can pass it to the SDK; both its minimum size and
        // its layout params equal minTouchSize, so the tap target never shrinks below that.
        closeView = createText("×", typography.title.fontSize.value, colors.secondaryText.toArgb()).apply {
            gravity = Gravity.CENTER
            contentDescription = "关闭广告"
            minimumWidth = minTouchSize
            minimumHeight = minTouchSize
        }
        header.addView(closeView, LayoutParams(minTouchSize, minTouchSize))
        addView(header)

        // The icon is added only for a non-blank iconUrl, and the title gets the remaining width
        // through weight 1 on a zero base width; the whole row counts as content.
        LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            adData.iconUrl?.takeIf { it.isNotBlank() }?.let { iconUrl ->
                addView(ImageView(activity).apply {
                    contentDescription = null
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    context.imageLoader.enqueue(ImageRequest.Builder(context).data(iconUrl).target(this).build())
                }, LayoutParams(minTouchSize, minTouchSize).apply { marginEnd = spacing })
            }
            addView(createText(adData.title ?: "", typography.title.fontSize.value, colors.primaryText.toArgb()).apply {
                setTypeface(typeface, Typeface.BOLD)
            }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }.also {
            addView(it)
            contentViews += it
        }

        adData.desc?.takeIf { it.isNotBlank() }?.let { desc ->
            createText(desc, typography.body.fontSize.value, colors.secondaryText.toArgb()).also { addSpaced(it); contentViews += it }
        }

        // Any one signal is enough; for example, a 0 by 0 size with a cover image still counts as
        // video.
        hasVideo = adData.mediaController != null
            || adData.videoCoverImage != null
            || (adData.videoWidth > 0 && adData.videoHeight > 0)
        if (hasVideo) {
            createMediaContainer(adData.videoWidth, adData.videoHeight).also {
                addSpaced(it)
                contentViews += it
                // Playback starts muted, and of the listener callbacks only onVideoError does
                // anything, forwarding the error while the view is not destroyed.
                adData.setVideoMute(true)
                adData.setMediaListener(object : WMNativeAdData.WMNativeADMediaListener {
                    override fun onVideoLoad() = Unit
                    override fun onVideoError(error: WindMillError) {
                        if (!destroyed) onMediaError(error)
                    }
                    override fun onVideoStart() = Unit
                    override fun onVideoPause() = Unit
                    override fun onVideoResume() = Unit
                    override fun onVideoCompleted() = Unit
                })
                adData.bindMediaView(activity, it)
            }
        } else {
            // Each valid image gets its own aspect-ratio container holding a full-size ImageView,
            // and the inner views are passed to bindImageViews in order. With no valid images, no
            // media appears and nothing is bound.
            adData.imageList.orEmpty().filter(WMImage::isValid).also { images ->
                val imageViews = List(images.size) { index ->
                    val image = images.getOrNull(index)
                    createMediaContainer(image?.width ?: 0, image?.height ?: 0).also { container ->
                        container.addView(ImageView(activity).apply {
                            scaleType = ImageView.ScaleType.FIT_CENTER
                            contentDescription = "广告图片"
                        }.also { contentViews += it }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                        addSpaced(container)
                    }.getChildAt(0) as ImageView
                }
                if (imageViews.isNotEmpty()) adData.bindImageViews(activity, imageViews, 0)
            }
        }

        // 交互类型 1 为下载类广告，需展示应用信息
        if (adData.interactionType == 1) {
            // A download ad without appInfo makes construction throw IllegalStateException.
            val info = checkNotNull(adData.appInfo) { "下载广告缺少应用信息" }
            // Null and blank parts are dropped; for example, name "Foo", no version and developer
            // "Bar" give "Foo · Bar". If every part is missing, an empty text line is still added.
            val summary = listOfNotNull(
                info.appName,
                info.appVersion?.let { "版本 $it" },
                info.developerName
            ).filter { it.isNotBlank() }.joinToString(" · ")
            addSpaced(createText(summary, typography.label.fontSize.value, colors.secondaryText.toArgb()))
            // Each link has weight 1, so the links that appear share the row equally; a link with
            // neither a usable URL nor info text is left out.
            LinearLayout(activity).apply {
                addLinkRow(this, "隐私政策", info.privacyUrl)
                addLinkRow(this, "权限说明", info.permissionInfoUrl, info.permissionInfo)
                addLinkRow(this, "功能介绍", info.functionDescUrl)
                this@NativeAdView.addView(this)
            }
        }

        // The SDK's own download button is used when it supplies one; otherwise a rounded text
        // button shows ctaText, or "查看详情" when that is blank. Either way it is detached from any
        // old parent, given at least minTouchSize height, and becomes the only action view.
        val defaultButton = adData.getAppDownloadButton(activity) ?: createText(
            adData.ctaText?.takeIf { it.isNotBlank() } ?: "查看详情",
            typography.buttonMd.fontSize.value,
            colors.onPrimary.toArgb()
        ).apply {
            gravity = Gravity.CENTER
            minimumHeight = minTouchSize
            background = GradientDrawable().apply {
                setColor(appearance.colors.buttonBackground.toArgb())
                cornerRadius = appearance.dimens.spacing.value.toPx().toFloat()
            }
        }
        (defaultButton.parent as? ViewGroup)?.removeView(defaultButton)
        defaultButton.minimumHeight = defaultButton.minimumHeight.coerceAtLeast(minTouchSize)
        addSpaced(defaultButton)
        actionViews += defaultButton
    }

    private fun addLinkRow(row: LinearLayout, title: String, url: String?, info: String? = null) {
        val parsedUrl = url?.let(Uri::parse)?.takeIf { uri ->
            uri.scheme in listOf("http", "https") && !uri.host.isNullOrBlank()
        }
        if (parsedUrl == null && info.isNullOrBlank()) return
        createText(title, typography.label.fontSize.value, colors.textLink.toArgb()).apply {
            gravity = Gravity.CENTER
            minimumHeight = minTouchSize
            // Taps after destroy are ignored. A usable URL always takes precedence and opens in
            // ACTION_VIEW, with a toast if no app can handle it. The info text is shown in a
            // dialog only when there is no usable URL.
            setOnClickListener {
                if (destroyed) return@setOnClickListener
                if (parsedUrl != null) {
                    try {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, parsedUrl))
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(activity, "暂时无法打开链接", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    AlertDialog.Builder(activity).setTitle(title).setMessage(info).setPositiveButton(android.R.string.ok, null).show()
                }
            }
            row.addView(this, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
    }

    private fun addSpaced(view: View) {
        // Every block below the header spans the full width and sits one spacing below the one
        // before it.
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = spacing })
    }

    /** 绑定广告交互视图；只能绑定一次，销毁后不可再绑定。 */
    fun bindInteraction() {
        // Throws IllegalStateException after destroy or on a second call; the flag is set before
        // the SDK call.
        check(!destroyed && !interactionBound)
        interactionBound = true
        adData.bindViewForInteraction(activity, this, contentViews, actionViews, closeView)
    }

    private fun createText(text: String, size: Float, color: Int) = TextView(activity).apply {
        this.text = text
        // TextView treats this value as scaled pixels, so the theme font sizes are passed through
        // unconverted.
        textSize = size
        setTextColor(color)
        setTextIsSelectable(false)
    }

    private fun createMediaContainer(width: Int, height: Int) = AspectRatioFrameLayout(width, height, activity)

    private fun Float.toPx() = (this * resources.displayMetrics.density).roundToInt()

    private var interactionBound = false
    private var destroyed = false

    /** 标记为已销毁；已绑定交互的视频仅暂停播放。 */
    fun destroy() {
        // Repeated calls do nothing; a video is paused only if interaction was bound.
        if (destroyed) return
        destroyed = true
        if (hasVideo && interactionBound) adData.pauseVideo()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (!interactionBound || !hasVideo || destroyed) return
        // VISIBLE resumes the video, while INVISIBLE or GONE pauses it; nothing happens before
        // binding, for non-video ads, or after destroy.
        if (visibility == View.VISIBLE) adData.resumeVideo() else adData.pauseVideo()
    }

    private class AspectRatioFrameLayout(
        private val videoWidth: Int,
        private val videoHeight: Int,
        activity: Activity
    ) : FrameLayout(activity) {
        /**
         * The width spec is passed through unchanged, and the height is forced EXACTLY to width
         * times height/width, or 9/16 when a size is missing; for example, width 1080 with a 1280
         * by 720 video gives 607.5, which rounds to 608. Even at width 0, the height stays at
         * least 1 pixel.
         */
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            val ratio = if (videoWidth > 0 && videoHeight > 0) {
                videoHeight.toDouble() / videoWidth
            } else {
                9.0 / 16.0
            }
            super.onMeasure(
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec((width * ratio).roundToInt().coerceAtLeast(1), MeasureSpec.EXACTLY)
            )
        }
    }
}

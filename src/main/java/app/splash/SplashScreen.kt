/*
 * Renders the startup screen from a StartupState and reports user actions and lifecycle back
 * through callbacks. It picks one of several views: an open legal document, the installation
 * intro, or the branded splash with a progress indicator or error card, an agreement sheet, an
 * embedded splash-ad container and an account-blocked view. An effect waits until startup may
 * proceed and the ad container exists, optionally delays, and passes the container to
 * onShowSplash. It then calls runOnce, which uses a remembered flag so onSplashShown and onReady
 * fire at most once. Startup messages are shown when allowed and always consumed afterwards.
 */
package app.splash

import android.widget.FrameLayout
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.ui.nodes.ConfiguredLayout
import com.ad.app.R
import app.ui.components.AppBottomSheet
import app.ui.components.AppButton
import app.ui.components.AppCard
import app.ui.components.AppIcons
import app.ui.components.AppText
import app.ui.components.AppNavBar
import app.ui.components.ButtonSize
import app.ui.components.ButtonStyle
import app.ui.components.ConfiguredIcon
import app.ui.components.LocalAppMessage
import app.ui.components.LocalIsEditor
import app.model.AdDecider
import app.model.BrandStyle
import app.model.JsonReader
import app.model.LegalDocument
import kotlinx.coroutines.delay
import app.ui.legal.LegalDocumentScreen
import app.ui.legal.StartupAgreements
import app.ui.LocalBrandStyle
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens

/**
 * Early returns set the priority: an open document hides everything, then the install intro hides
 * the splash. When banned, AccountBlockedState is emitted after the main Box as well as it, not in
 * place of it.
 */
@Composable
fun SplashScreen(
  state: StartupState,
  onAgree: () -> Unit,
  onShowSplash: suspend (FrameLayout) -> Unit,
  onSplashShown: () -> Unit,
  onReady: () -> Unit,
  onRetry: () -> Unit,
  onConsumeMessage: () -> Unit,
  onDismissed: () -> Unit = {},
  onSheetChanged: (Boolean) -> Unit = {},
  playVideo: Boolean = true,
  onLoginAgain: () -> Unit = onRetry,
) {
  val colors = AppTheme.colors
  val appName = stringResource(R.string.app_name)
  val splashSlot = state.splashSlot
  // Both a slot and canStart are needed; only then is the AndroidView created, so splashContainer
  // stays null otherwise.
  val showSplashAd = splashSlot != null && state.canStart
  val message = LocalAppMessage.current
  val useNativeSurface = !LocalIsEditor.current

  // Written by the AndroidView factory; because it is state, the ad effect keyed on it relaunches
  // once the view exists.
  var splashContainer by remember { mutableStateOf<FrameLayout?>(null) }

  // Set from the agreement sheet to open a document; the back callback clears it and restores the
  // normal screen.
  var pendingDocument by remember { mutableStateOf<LegalDocument?>(null) }

  // Remembered so it survives recompositions and effect relaunches; runOnce reads and sets it to
  // keep completion to a single call.
  val lastShown = remember { mutableStateOf(false) }
  val startupMessage = state.message
  val startupError = state.startupError
  // Keyed on message and error so each new value relaunches it. The text is shown only when
  // useNativeSurface is true and there is no startup error, but onConsumeMessage runs whenever a
  // message exists, so a hidden message is still consumed.
  LaunchedEffect(startupMessage, startupError) {
    val text = state.message ?: return@LaunchedEffect
    if (useNativeSurface && state.startupError == null) message.show(text)
    onConsumeMessage()
  }

  // Returning here also skips the ad effect and the blocked view while a document is open.
  pendingDocument?.let { document ->
    LegalDocumentScreen(document = document, onBack = { pendingDocument = null })
    return
  }

  // The intro appears only once startup may proceed, and it replaces the splash entirely.
  if (state.canStart && state.installationIntroPending) {
    StartupBrandVideo(onSheetChanged, playVideo)
    return
  }

  Box(
    modifier = Modifier
      .fillMaxSize()
      .background(Color.Transparent),
    contentAlignment = Alignment.TopStart,
  ) {
    BoxWithConstraints(
      modifier = Modifier
        .fillMaxSize()
        .statusBarsPadding()
        .windowInsetsPadding(WindowInsets.navigationBars),
      contentAlignment = Alignment.TopCenter,
    ) {
      // Captured for the brand's bottom padding; for example, 800dp of height gives 800 × 0.48 =
      // 384dp of padding while the sheet is shown.
      val boxHeight = maxHeight

      // A forced update, a ban or a startup error each suppresses the sheet, even when agreements
      // are still pending.
      val showAgreement = state.forceUpdate == null &&
        !state.banned &&
        state.startupError == null &&
        state.pendingAgreements.isNotEmpty()

      Column(
        modifier = Modifier
          .fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) {
        // sectionJson may return null; the top bar is drawn only when the section exists and its
        // "visible" flag is true.
        val splashSection = (LocalBrandStyle.current ?: BrandStyle.DEFAULT).getPageHeader("splash")
        if (splashSection != null && splashSection.getBoolean("visible")) {
          AppNavBar(appName)
        }

        // While the agreement sheet is shown, the brand moves up out of its way
        Box(
          modifier = Modifier
            .weight(1f)
            .fillMaxWidth()
            .padding(bottom = if (showAgreement) boxHeight * 0.48f else 0.dp),
          contentAlignment = Alignment.Center,
        ) {
          Column(
            modifier = Modifier.padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
          ) {
            // Slots keyed "brand" and "tagline" are handed to ConfiguredLayout; each receives a
            // JsonReader and reads its boolean flags to decide what to draw.
            ConfiguredLayout(
              "splash",
              mapOf(
                "brand" to @Composable { block: JsonReader ->
                  if (block.readBoolean("show_logo")) {
                    Image(
                      painter = painterResource(R.drawable.app_logo),
                      contentDescription = null,
                      modifier = Modifier.size(SizeTokens.logoSize),
                    )
                  }
                  if (block.readBoolean("show_name")) {
                    Spacer(Modifier.height(SizeTokens.spaceXl))
                    AppText(
                      text = appName,
                      style = AppTheme.type.hero,
                      color = colors.textPrimary,
                      textAlign = TextAlign.Center,
                    )
                  }
                },
                "tagline" to @Composable { block: JsonReader ->
                  if (block.readBoolean("visible")) {
                    Spacer(Modifier.height(SizeTokens.spaceXs))
                    AppText(
                      text = stringResource(R.string.splash_tagline),
                      style = AppTheme.type.subtitle,
                      color = colors.textSecondary,
                      textAlign = TextAlign.Center,
                    )
                    AppText(
                      text = stringResource(R.string.splash_description),
                      style = AppTheme.type.caption,
                      color = colors.textSecondary,
                      textAlign = TextAlign.Center,
                    )
                  }
                },
              ),
            )
          }

          // The status column is hidden while the agreement sheet occupies the lower part of the
          // screen.
          if (!showAgreement) {
            Column(
              modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(
                  start = AppTheme.dimens.screenPaddingStart,
                  top = SizeTokens.spaceXl,
                  end = AppTheme.dimens.screenPaddingEnd,
                  bottom = SizeTokens.spaceXl,
                ),
              verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceS),
              horizontalAlignment = Alignment.CenterHorizontally,
            ) {
              // The error card takes precedence over loading. It is skipped when banned, because
              // AccountBlockedState then shows startupError as its message.
              if (state.startupError != null && !state.banned) {
                StartupErrorState(state.startupError, onRetry, state.loading)
              } else if (state.loading) {
                StartupProgress()
                // The !! throws if the layout config has no "progress" block under "splash" while
                // loading.
                val progressBlock = (LocalBrandStyle.current ?: BrandStyle.DEFAULT).findNode("splash", "progress")!!
                AppText(
                  text = progressBlock.readString("text"),
                  style = AppTheme.type.body,
                  color = colors.textSecondary,
                )
              }
            }
          }
        }
      }

      // onDismiss is a no-op and dismissible is false, so the sheet stays until state changes. Its
      // link callback opens a document through pendingDocument.
      if (showAgreement) {
        AppBottomSheet(
          onDismiss = {},
          dismissEnabled = false,
          title = "隐私与服务协议",
          testTag = "splash-screen.finish.sheet",
        ) {
          StartupAgreements(state.documents, state.pendingAgreements, onAgree, { pendingDocument = it }, onDismissed, onRetry, state.loading)
        }
      }
    }

    // The factory runs once and publishes the FrameLayout into splashContainer. As the last child
    // of the outer Box, it fills the screen above the splash content.
    if (showSplashAd) {
      AndroidView(
        factory = { context -> FrameLayout(context).also { splashContainer = it } },
        modifier = Modifier.fillMaxSize(),
      )
    }
  }

  // Without canStart it does nothing. Without a slot, completion fires at once. With a slot but no
  // container yet, it returns, and it relaunches when the factory sets the container. Otherwise it
  // waits, shows the ad and completes.
  LaunchedEffect(splashSlot?.code, state.canStart, splashContainer) {
    if (!state.canStart) return@LaunchedEffect
    if (splashSlot == null) {
      runOnce(onSplashShown, onReady, lastShown)
      return@LaunchedEffect
    }
    val container = splashContainer ?: return@LaunchedEffect
    // takeIf drops non-positive values: 0 gives null and no wait, while 1500 waits 1.5 seconds.
    val delayMillis = AdDecider.getDelayMillis(splashSlot).takeIf { it > 0L }
    if (delayMillis != null) delay(delayMillis)
    // onShowSplash suspends, and runOnce follows only after it returns. If a key change or leaving
    // composition cancels this run during the delay or the ad, this run reports no completion.
    onShowSplash(container)
    runOnce(onSplashShown, onReady, lastShown)
  }

  // When no error text is set, the fixed fallback message is used.
  if (state.banned) {
    AccountBlockedState(message = state.startupError ?: "账号当前不可用", onLoginAgain = onLoginAgain)
  }
}

/**
 * While retrying, the button is relabelled and disabled, so onRetry cannot be triggered again
 * until retrying turns false.
 */
@Composable
private fun StartupErrorState(
  message: String,
  onRetry: () -> Unit,
  retrying: Boolean,
) {
  val colors = AppTheme.colors
  AppCard(testTag = "splash-screen.startup-error-state.card") {
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .padding(vertical = SizeTokens.spaceS),
      horizontalAlignment = Alignment.CenterHorizontally,
      verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceS),
    ) {
      Box(
        modifier = Modifier
          .size(SizeTokens.cardMinHeight)
          .background(colors.iconContainer, RoundedCornerShape(SizeTokens.pillRadius)),
        contentAlignment = Alignment.Center,
      ) {
        ConfiguredIcon(
          imageVector = AppIcons.commonError,
          contentDescription = null,
          modifier = Modifier.size(SizeTokens.spaceXl),
          tint = colors.iconTint,
        )
      }
      AppText(
        text = "暂时无法进入",
        style = AppTheme.type.title,
        color = colors.textPrimary,
        textAlign = TextAlign.Center,
      )
      AppText(
        text = message,
        style = AppTheme.type.body,
        color = colors.textSecondary,
        textAlign = TextAlign.Center,
      )
      AppButton(
        text = if (retrying) "正在重试…" else "重新尝试",
        onClick = onRetry,
        modifier = Modifier.fillMaxWidth(),
        enabled = !retrying,
        testTag = "splash-screen.startup-error-state.button",
        leadingIcon = {},
      )
    }
  }
}

/**
 * Centred, full-size column whose message is capped at three lines with an ellipsis. The outline
 * button hands control to onLoginAgain, which defaults to onRetry in SplashScreen.
 */
@Composable
private fun AccountBlockedState(
  message: String,
  onLoginAgain: () -> Unit,
  modifier: Modifier = Modifier,
) {
  val colors = AppTheme.colors
  val sizes = SizeTokens

  Column(
    modifier = modifier
      .fillMaxSize()
      .background(Color.Transparent),
    horizontalAlignment = Alignment.CenterHorizontally,
    verticalArrangement = Arrangement.Center,
  ) {
    Box(
      modifier = Modifier
        .size(sizes.cardMinHeight)
        .background(colors.iconContainer, RoundedCornerShape(sizes.pillRadius)),
      contentAlignment = Alignment.Center,
    ) {
      ConfiguredIcon(
        imageVector = AppIcons.commonError,
        contentDescription = null,
        modifier = Modifier.size(32.dp),
        tint = colors.iconTint,
      )
    }

    Spacer(Modifier.height(sizes.spaceS))

    AppText(
      text = "账号状态已更新",
      style = AppTheme.type.title.copy(fontWeight = FontWeight.SemiBold),
      color = colors.textEmphasis,
      maxLines = 1,
      overflow = TextOverflow.Ellipsis,
    )

    Spacer(Modifier.height(sizes.spaceXs))

    AppText(
      text = message,
      style = AppTheme.type.body,
      color = colors.textSecondary,
      textAlign = TextAlign.Center,
      maxLines = 3,
      overflow = TextOverflow.Ellipsis,
      modifier = Modifier.padding(start = AppTheme.dimens.screenPaddingStart, end = AppTheme.dimens.screenPaddingEnd),
    )

    Spacer(Modifier.height(sizes.spaceS))

    AppButton(
      text = "重新选择登录方式",
      onClick = onLoginAgain,
      style = ButtonStyle.Outline,
      size = ButtonSize.Md,
      testTag = "splash-screen.account-blocked-state.button",
    )
  }
}

/**
 * Without a progress value, the material3 LinearProgressIndicator is indeterminate; it has a fixed
 * size of 88 × 3 dp.
 */
@Composable
private fun StartupProgress(modifier: Modifier = Modifier) {
  val colors = AppTheme.colors
  LinearProgressIndicator(
    modifier = modifier
      .width(88.dp)
      .height(3.dp),
    color = colors.accent,
    trackColor = colors.accentTrack,
  )
}

/**
 * The flag is set before the callbacks, so a reentrant call made from onShown or onReady returns
 * early. onShown always runs before onReady.
 */
private fun runOnce(onShown: () -> Unit, onReady: () -> Unit, shown: MutableState<Boolean>) {
  if (shown.value) return
  shown.value = true
  onShown()
  onReady()
}

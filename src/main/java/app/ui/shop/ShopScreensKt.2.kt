/*
 * Lets the user add or edit a shipping address. Each form field lives in its own saveable state,
 * built from the optional existing address. Validity is derived from the current state values. The
 * form itself is drawn by ShopAddressFormContent, and the entered values go out through onSubmit.
 * A separate helper fills a 4:3 box with the shop image placeholder.
 */
package app.ui.shop

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import app.model.Address
import app.ui.components.AppBlockButton
import app.ui.components.AppCard
import app.ui.components.AppIconButton
import app.ui.components.AppIcons
import app.ui.components.AppNavBar
import app.ui.components.ScrollColumn
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens

@Composable
internal fun ShopDetailImageFallback() {
    // The height follows the width at 3:4, e.g. 360dp wide gives 270dp high, with the placeholder
    // centred.
    Box(modifier = Modifier.fillMaxWidth().aspectRatio(4f / 3f), contentAlignment = Alignment.Center) {
        ShopImagePlaceholder()
    }
}

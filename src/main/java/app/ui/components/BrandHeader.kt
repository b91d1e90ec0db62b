/*
 * The app's logo at the head of a page, such as the login screen.
 */
package app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ad.app.R

@Composable
fun BrandHeader() {
    Image(painterResource(R.drawable.app_logo), stringResource(R.string.app_name), Modifier.size(72.dp))
    Spacer(Modifier.height(16.dp))
}

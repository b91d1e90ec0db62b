/*
 * Declares the colors local that AppTheme.getColors reads. Being a static local, a change to the
 * provided value recomposes the whole subtree under the provider.
 */
package app.ui.theme;

import androidx.compose.runtime.CompositionLocalKt;
import androidx.compose.runtime.ProvidableCompositionLocal;

public abstract class ColorsLocal {
    public static final ProvidableCompositionLocal localColors = CompositionLocalKt.staticCompositionLocalOf(ColorsLocal::defaultColors);

    public static final AppColors defaultColors() {
        return AppColors.Companion.getDefault();
    }

    public static final ProvidableCompositionLocal getLocalColors() {
        return localColors;
    }
}

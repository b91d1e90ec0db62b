/*
 * Wraps a Compose float state that starts at 0, so composables that read it recompose whenever its
 * value is set.
 */
package app.ui.components;

import androidx.compose.runtime.MutableFloatState;
import androidx.compose.runtime.PrimitiveSnapshotStateKt;

public final class FloatStateHolder {
    public final MutableFloatState floatState = PrimitiveSnapshotStateKt.mutableFloatStateOf(0.0f);

    public final MutableFloatState getFloatState() {
        return this.floatState;
    }
}

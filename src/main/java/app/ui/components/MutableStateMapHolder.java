/*
 * Wraps a Compose snapshot state map, so composables that read its entries recompose when entries
 * are added, changed or removed.
 */
package app.ui.components;

import androidx.compose.runtime.SnapshotStateKt;
import androidx.compose.runtime.snapshots.SnapshotStateMap;

public final class MutableStateMapHolder {
    public final SnapshotStateMap stateMap = SnapshotStateKt.mutableStateMapOf();

    public final SnapshotStateMap getStateMap() {
        return this.stateMap;
    }
}

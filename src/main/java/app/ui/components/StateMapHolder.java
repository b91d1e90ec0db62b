/*
 * Holds one Compose snapshot state map. Composables that read its entries are recomposed when the
 * map's contents change.
 */
package app.ui.components;

import androidx.compose.runtime.SnapshotStateKt;
import androidx.compose.runtime.snapshots.SnapshotStateMap;

public final class StateMapHolder {
    public final SnapshotStateMap stateMap = SnapshotStateKt.mutableStateMapOf();

    public final SnapshotStateMap getStateMap() {
        return this.stateMap;
    }
}

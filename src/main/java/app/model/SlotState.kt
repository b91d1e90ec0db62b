/*
 * Represents the ad-slot state as None or Slot; two Slots with the same slot but a different
 * generation are unequal.
 */
package app.model

/**
 * 广告位状态。
 *
 * - [Slot]：有可展示的广告位 [slot]，[generation] 用于区分同一广告位的前后两次展示。
 * - [None]：当前没有广告，不渲染。
 */
sealed interface SlotState {
    data object None : SlotState
    data class Slot(val slot: AdSlot, val generation: Int = 0) : SlotState
}

package com.dralenex.android.game

import androidx.compose.runtime.MutableState
import com.dralenex.engine.GamePhase
import com.dralenex.engine.DralenexCard

// Small getter and setter helpers that read and write the Compose state values used by the
// game screen.
private fun getShowHistory(showHistoryState: MutableState<Boolean>): Boolean =
    showHistoryState.value

/**
 * Assigning value is what notifies Compose: any composable or snapshot observer that read this
 * state through a getter is scheduled to update, so writes belong on the main thread or inside a
 * snapshot.
 */
private fun setShowHistory(showHistoryState: MutableState<Boolean>, value: Boolean) {
    showHistoryState.value = value
}

private fun getShowSettings(showSettingsState: MutableState<Boolean>): Boolean =
    showSettingsState.value

private fun setShowSettings(showSettingsState: MutableState<Boolean>, value: Boolean) {
    showSettingsState.value = value
}

private fun getEmojiPickerTarget(emojiPickerTargetState: MutableState<Int?>): Int? =
    emojiPickerTargetState.value

private fun setEmojiPickerTarget(emojiPickerTargetState: MutableState<Int?>, value: Int?) {
    emojiPickerTargetState.value = value
}

private fun getLastSentEmoji(lastSentEmojiState: MutableState<String?>): String? =
    lastSentEmojiState.value

private fun setLastSentEmoji(lastSentEmojiState: MutableState<String?>, value: String?) {
    lastSentEmojiState.value = value
}

private fun getActiveFloodGlyph(activeFloodGlyphState: MutableState<String?>): String? =
    activeFloodGlyphState.value

private fun setActiveFloodGlyph(activeFloodGlyphState: MutableState<String?>, value: String?) {
    activeFloodGlyphState.value = value
}

private fun getLastEmojiSentAt(lastEmojiSentAtState: MutableState<Long>): Long =
    lastEmojiSentAtState.value

private fun setLastEmojiSentAt(lastEmojiSentAtState: MutableState<Long>, value: Long) {
    lastEmojiSentAtState.value = value
}

private fun getEmojiCooldownNotice(emojiCooldownNoticeState: MutableState<String?>): String? =
    emojiCooldownNoticeState.value

private fun setEmojiCooldownNotice(emojiCooldownNoticeState: MutableState<String?>, value: String?) {
    emojiCooldownNoticeState.value = value
}

private fun getSelectedCardId(selectedCardIdState: MutableState<String?>): String? =
    selectedCardIdState.value

private fun setSelectedCardId(selectedCardIdState: MutableState<String?>, value: String?) {
    selectedCardIdState.value = value
}

private fun getShowStartBanner(showStartBannerState: MutableState<Boolean>): Boolean =
    showStartBannerState.value

private fun setShowStartBanner(showStartBannerState: MutableState<Boolean>, value: Boolean) {
    showStartBannerState.value = value
}

private fun getShowFlameOverlay(showFlameOverlayState: MutableState<Boolean>): Boolean =
    showFlameOverlayState.value

private fun setShowFlameOverlay(showFlameOverlayState: MutableState<Boolean>, value: Boolean) {
    showFlameOverlayState.value = value
}

private fun getFlameBidderLabel(flameBidderLabelState: MutableState<String?>): String? =
    flameBidderLabelState.value

private fun setFlameBidderLabel(flameBidderLabelState: MutableState<String?>, value: String?) {
    flameBidderLabelState.value = value
}

private fun getPendingOfferedCard(pendingOfferedCardState: MutableState<DralenexCard?>): DralenexCard? =
    pendingOfferedCardState.value

private fun setPendingOfferedCard(pendingOfferedCardState: MutableState<DralenexCard?>, value: DralenexCard?) {
    pendingOfferedCardState.value = value
}

private fun getSwapAnim(
    swapAnimState: MutableState<Triple<DralenexCard?, DralenexCard?, Boolean>>
): Triple<DralenexCard?, DralenexCard?, Boolean> =
    swapAnimState.value

/**
 * The Triple is replaced as a whole because Triple is immutable; changing one component means
 * building a new Triple, and each call counts as one state write.
 */
private fun setSwapAnim(
    swapAnimState: MutableState<Triple<DralenexCard?, DralenexCard?, Boolean>>,
    value: Triple<DralenexCard?, DralenexCard?, Boolean>
) {
    swapAnimState.value = value
}

private fun getActionDeadlineMs(actionDeadlineMsState: MutableState<Long>): Long =
    actionDeadlineMsState.value

private fun setActionDeadlineMs(actionDeadlineMsState: MutableState<Long>, value: Long) {
    actionDeadlineMsState.value = value
}

private fun getActionRemaining(actionRemainingState: MutableState<Int?>): Int? =
    actionRemainingState.value

private fun setActionRemaining(actionRemainingState: MutableState<Int?>, value: Int?) {
    actionRemainingState.value = value
}

private fun getPreSwitchHandsSnapshot(
    preSwitchHandsSnapshotState: MutableState<List<List<DralenexCard>>>
): List<List<DralenexCard>> =
    preSwitchHandsSnapshotState.value

/**
 * The list is stored as passed, with no copy here. Compose sees only a new assignment to value, so
 * changing a mutable list after storing it would not update readers.
 */
private fun setPreSwitchHandsSnapshot(
    preSwitchHandsSnapshotState: MutableState<List<List<DralenexCard>>>,
    value: List<List<DralenexCard>>
) {
    preSwitchHandsSnapshotState.value = value
}

private fun getOpeningHandsSnapshot(
    openingHandsSnapshotState: MutableState<List<List<DralenexCard>>>
): List<List<DralenexCard>> =
    openingHandsSnapshotState.value

/**
 * Same rule as the pre-switch snapshot: pass a fresh list to store a change, because changes made
 * inside the stored list are not observed.
 */
private fun setOpeningHandsSnapshot(
    openingHandsSnapshotState: MutableState<List<List<DralenexCard>>>,
    value: List<List<DralenexCard>>
) {
    openingHandsSnapshotState.value = value
}

/**
 * Reading value during composition subscribes that composable to later phase changes. Reading it
 * from a callback does not subscribe.
 */
private fun getLastTrackedPhase(lastTrackedPhaseState: MutableState<GamePhase>): GamePhase =
    lastTrackedPhaseState.value

private fun setLastTrackedPhase(lastTrackedPhaseState: MutableState<GamePhase>, value: GamePhase) {
    lastTrackedPhaseState.value = value
}

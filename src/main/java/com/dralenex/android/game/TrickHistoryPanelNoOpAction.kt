package com.dralenex.android.game

// Empty action used by TrickHistoryPanel.
internal object TrickHistoryPanelNoOpAction : () -> Unit {
    /**
     * Does nothing when invoked.
     */
    override fun invoke() {
    }
}

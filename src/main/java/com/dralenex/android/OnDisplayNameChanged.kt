/*
 * Callback that passes each edited display name, as given, to
 * MainActivityStateAccess.setDisplayName for the shared state.
 */
package com.dralenex.android

import androidx.compose.runtime.MutableState

internal class OnDisplayNameChanged(
    private val displayName: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(newName: String) {
        MainActivityStateAccess.setDisplayName(displayName, newName)
    }
}

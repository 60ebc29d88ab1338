/*
 * Offers one-line getters and setters over Compose MutableState holders that the caller passes in.
 * The object keeps no state of its own, so each call reads or writes only the holder it is given,
 * and a write is seen by anything that reads that holder's value.
 */
package com.dralenex.android

import androidx.compose.runtime.MutableState

// Reads and writes of MainActivity's state holders, shared by the
// On* handlers that the screens call back.
internal object MainActivityStateAccess {
    fun getDisplayName(displayName: MutableState<String>): String = displayName.value
    fun setDisplayName(displayName: MutableState<String>, value: String) { displayName.value = value }
    fun getRequirePasscode(hostRequirePasscode: MutableState<Boolean>): Boolean = hostRequirePasscode.value
    fun setRequirePasscode(hostRequirePasscode: MutableState<Boolean>, value: Boolean) { hostRequirePasscode.value = value }
    fun getPasscode(hostPasscode: MutableState<String>): String = hostPasscode.value
    fun setPasscode(hostPasscode: MutableState<String>, value: String) { hostPasscode.value = value }
    /**
     * Only the screen has a setter here, and no getter reads it back through this object.
     */
    fun setScreen(screen: MutableState<MainActivity.Screen>, value: MainActivity.Screen) { screen.value = value }
}

/*
 * Click callback that sets the given showLab state to true and never resets it.
 */
package com.dralenex.android.screens

import androidx.compose.runtime.MutableState

internal class ShowLabOnClick(
    private val showLab: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() { showLab.value = true }
}

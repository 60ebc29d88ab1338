package com.dralenex.android.screens

/**
 * Wraps the caller's callback so it only ever receives the truncated name; longer input is cut,
 * never rejected.
 */
internal class DisplayNameLimit(
    private val onDisplayNameChange: (String) -> Unit,
) : (String) -> Unit {
    // Display names are cut to at most 18 characters.
    override fun invoke(name: String) = onDisplayNameChange(name.take(18))
}

/*
 * Immutable value holding a notice's kind, title and optional detail.
 */
package com.dralenex.android.features

/**
 * Data class, so equality compares all three fields, detail included.
 */
data class RedeemNoticeModel(
    val kind: RedeemNoticeKind,
    val title: String,
    val detail: String?
)

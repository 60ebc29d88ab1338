package com.dralenex.android.features

/** Kind of Redeem message. */
enum class RedeemNoticeKind {
    /**
     * Same three cases as RedeemCatalog.Outcome.
     */
    SUCCESS,
    ALREADY_UNLOCKED,
    INVALID,
}

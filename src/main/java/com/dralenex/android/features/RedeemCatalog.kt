/*
 * Turns a typed redeem code into a feature unlock: normalizeCodeInput strips the input to at most
 * four digits, then attemptRedeem looks it up in a fixed table and records the unlock through
 * RedeemFeatureStore. Each table row carries English and Chinese title and detail text, which the
 * returned outcome passes back for display. Unlock state persists in shared preferences, so
 * redeeming the same code again reports it as already unlocked instead of writing again.
 */
package com.dralenex.android.features

import android.content.Context

/**
 * Redeem code table plus [attemptRedeem], which unlocks the matching feature.
 */
object RedeemCatalog {

    /**
     * One redeemable code. Both outcomes that carry text copy these four strings in title, title,
     * detail, detail order.
     */
    data class CodeRow(
        val digits: String,
        val feature: RedeemFeatureID,
        val unlockTitleEn: String,
        val unlockTitleZh: String,
        val unlockDetailEn: String,
        val unlockDetailZh: String,
    )

    /**
     * Searched in order, so if two rows shared the same digits only the first would ever match.
     */
    private val rows: List<CodeRow> =
        listOf(
            CodeRow(
                digits = "0923",
                feature = RedeemFeatureID.EMOJI_FAST_COOLDOWN,
                unlockTitleEn = "Unlocked: Fast emoji cooldown",
                unlockTitleZh = "已解锁：表情冷却缩短",
                unlockDetailEn = "Emoji reaction cooldown is now 1 second between sends.",
                unlockDetailZh = "发送表情之间的冷却时间已缩短为 1 秒。",
            ),
            CodeRow(
                digits = "1009",
                feature = RedeemFeatureID.EMOJI_TRIPLE_SEND,
                unlockTitleEn = "Unlocked: Triple emoji burst",
                unlockTitleZh = "已解锁：三连表情",
                unlockDetailEn = "Long-press an emoji for 1 second to send it three times (0.2s apart).",
                unlockDetailZh = "长按表情 1 秒可连续发送三次（间隔 0.2 秒）。",
            ),
            CodeRow(
                digits = "1022",
                feature = RedeemFeatureID.EMOJI_LINGER_AT_TARGET,
                unlockTitleEn = "Unlocked: Emoji lingers at target",
                unlockTitleZh = "已解锁：表情在对方处停留",
                unlockDetailEn = "Reactions you send stay on the other player for 2 seconds before fading.",
                unlockDetailZh = "你发送的表情会在对方座位停留 2 秒后再淡出。",
            ),
            CodeRow(
                digits = "0502",
                feature = RedeemFeatureID.HAPPY_BIRTHDAY_MAIN_MENU,
                unlockTitleEn = "Unlocked: Happy Birthday mode",
                unlockTitleZh = "已解锁：生日快乐模式",
                unlockDetailEn =
                    "Home, lobby, join, table, and sheets use a festive birthday theme. " +
                        "Remove the reward in Settings to restore the classic look.",
                unlockDetailZh =
                    "首页、大厅、加入房间、牌桌与弹层界面将使用生日庆典配色。可在设置中移除该奖励以恢复经典外观。",
            ),
            CodeRow(
                digits = "0722",
                feature = RedeemFeatureID.EMOJI_FLOOD_ON_TRIPLET,
                unlockTitleEn = "Unlocked: Emoji flood",
                unlockTitleZh = "已解锁：表情淹没",
                unlockDetailEn =
                    "Send 3 of the same emoji triplet to one player in 5 seconds and their table " +
                        "background fills with that emoji.",
                unlockDetailZh =
                    "在 5 秒内向同一玩家连发 3 组相同的三连表情，该玩家的牌桌背景会被该表情铺满。",
            ),
        )

    /**
     * Success and AlreadyUnlocked carry the same text; only the variant tells the caller whether
     * this call wrote the unlock.
     */
    sealed class Outcome {
        data class Success(
            val titleEn: String,
            val titleZh: String,
            val detailEn: String,
            val detailZh: String,
        ) : Outcome()

        data class AlreadyUnlocked(
            val titleEn: String,
            val titleZh: String,
            val detailEn: String,
            val detailZh: String,
        ) : Outcome()

        data object InvalidCode : Outcome()
    }

    /**
     * Drops every non-digit and keeps the first four digits, e.g. "09-23x" gives "0923" and
     * "12345" gives "1234"; input with fewer than four digits passes through short.
     */
    fun normalizeCodeInput(raw: String): String =
        raw.filter { it.isDigit() }.take(4)

    fun attemptRedeem(context: Context, normalizedDigits: String): Outcome {
        // Short input such as "092" is rejected before any table lookup or store access.
        if (normalizedDigits.length != 4) return Outcome.InvalidCode
        val row = rows.firstOrNull { it.digits == normalizedDigits } ?: return Outcome.InvalidCode
        // Checked first so an existing unlock is neither rewritten nor reported as a fresh
        // success.
        if (RedeemFeatureStore.isUnlocked(context, row.feature)) {
            return Outcome.AlreadyUnlocked(
                row.unlockTitleEn,
                row.unlockTitleZh,
                row.unlockDetailEn,
                row.unlockDetailZh,
            )
        }
        RedeemFeatureStore.unlock(context, row.feature)
        return Outcome.Success(
            row.unlockTitleEn,
            row.unlockTitleZh,
            row.unlockDetailEn,
            row.unlockDetailZh,
        )
    }
}

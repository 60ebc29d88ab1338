/*
 * Handles a redeem attempt for the code held in redeemInput and reports the result through notice.
 * Two local checks run first: a wrong length, and the birthday code outside its season. Either
 * check sets an INVALID notice and returns early. Otherwise RedeemCatalog.attemptRedeem decides
 * the outcome, a tap sound plays, and the outcome becomes a notice localized by loc.language.
 * Last, every unlock flag state is re-read from RedeemFeatureStore and the input is cleared.
 */
package com.dralenex.android.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.dralenex.android.AppLanguage
import com.dralenex.android.LocalizationState
import com.dralenex.android.audio.GameAudio
import com.dralenex.android.audio.GameSound
import com.dralenex.android.features.BirthdaySeasonGate
import com.dralenex.android.features.RedeemCatalog
import com.dralenex.android.features.RedeemFeatureID
import com.dralenex.android.features.RedeemFeatureStore
import com.dralenex.android.features.RedeemNoticeKind
import com.dralenex.android.features.RedeemNoticeModel
import kotlinx.coroutines.runBlocking

internal class RedeemSubmit(
    private val loc: LocalizationState,
    private val context: Context,
    private val audio: GameAudio,
    private val redeemInput: MutableState<String>,
    private val notice: MutableState<RedeemNoticeModel?>,
    private val birthdayUnlocked: MutableState<Boolean>,
    private val fastEmoji: MutableState<Boolean>,
    private val tripleEmoji: MutableState<Boolean>,
    private val lingerEmoji: MutableState<Boolean>,
    private val floodEmoji: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Length is counted in characters, so "05" or "12345" fails here. The text choice falls
        // back to English for any language other than CHINESE.
        if (redeemInput.value.length != 4) {
            notice.value = RedeemNoticeModel(
                kind = RedeemNoticeKind.INVALID,
                title = if (loc.language != AppLanguage.CHINESE) "Invalid redeem code." else "兑换码无效。",
                detail = if (loc.language != AppLanguage.CHINESE) "Check the code and try again." else "请核对四位兑换码后重试。",
            )
            // Returning here skips the sound, the flag refresh and the clear, so the typed text
            // stays in the field.
            return
        }
        // Outside the birthday window this code is refused before attemptRedeem runs, so nothing
        // is unlocked or stored. The window is read from the network-anchored clock (device clock
        // when no time host answers), as the notice says.
        if (redeemInput.value == "0502" && !runBlocking { BirthdaySeasonGate.isBirthdaySeasonNow() }) {
            notice.value = RedeemNoticeModel(
                kind = RedeemNoticeKind.INVALID,
                title = if (loc.language == AppLanguage.CHINESE) "生日快乐模式当前不可用。" else "Birthday mode unavailable.",
                detail = if (loc.language == AppLanguage.CHINESE) "生日快乐模式仅在每年 5 月 1 日至 5 月 9 日（UTC）期间可用；优先使用网络校时。" else "Happy Birthday mode can only be redeemed between May 1 and May 9 (UTC), using network time when available.",
            )
            return
        }
        // when is used as an expression with no else, so each Outcome subtype needs a branch here,
        // and a new outcome will not compile without one.
        val outcome = RedeemCatalog.attemptRedeem(context, redeemInput.value)
        // The tap sound plays only after the catalog has been consulted.
        audio.play(GameSound.MENU_TAP)
        notice.value = when (outcome) {
            is RedeemCatalog.Outcome.InvalidCode ->
                RedeemNoticeModel(
                    kind = RedeemNoticeKind.INVALID,
                    title = if (loc.language != AppLanguage.CHINESE) "Invalid redeem code." else "兑换码无效。",
                    detail = if (loc.language != AppLanguage.CHINESE) "Check the code and try again." else "请核对四位兑换码后重试。",
                )
            is RedeemCatalog.Outcome.AlreadyUnlocked ->
                RedeemNoticeModel(
                    kind = RedeemNoticeKind.ALREADY_UNLOCKED,
                    title = if (loc.language == AppLanguage.CHINESE) outcome.titleZh else outcome.titleEn,
                    detail = if (loc.language == AppLanguage.CHINESE) outcome.detailZh else outcome.detailEn,
                )
            is RedeemCatalog.Outcome.Success ->
                RedeemNoticeModel(
                    kind = RedeemNoticeKind.SUCCESS,
                    title = if (loc.language == AppLanguage.CHINESE) outcome.titleZh else outcome.titleEn,
                    detail = if (loc.language == AppLanguage.CHINESE) outcome.detailZh else outcome.detailEn,
                )
        }
        // Flags are reloaded from the store after every catalog attempt, whatever the outcome, so
        // these five states match the stored unlocks.
        birthdayUnlocked.value = RedeemFeatureStore.isUnlocked(context, RedeemFeatureID.HAPPY_BIRTHDAY_MAIN_MENU)
        fastEmoji.value = RedeemFeatureStore.isUnlocked(context, RedeemFeatureID.EMOJI_FAST_COOLDOWN)
        tripleEmoji.value = RedeemFeatureStore.isUnlocked(context, RedeemFeatureID.EMOJI_TRIPLE_SEND)
        lingerEmoji.value = RedeemFeatureStore.isUnlocked(context, RedeemFeatureID.EMOJI_LINGER_AT_TARGET)
        floodEmoji.value = RedeemFeatureStore.isUnlocked(context, RedeemFeatureID.EMOJI_FLOOD_ON_TRIPLET)
        // Clearing comes last and also happens for InvalidCode, so a code the catalog rejected
        // must be typed again.
        redeemInput.value = ""
    }
}

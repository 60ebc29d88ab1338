/*
 * Draws a modal settings panel over a dimmed backdrop, where the player edits the display name,
 * picks a language, toggles music and sound effects, and enters redeem codes.
 * MainMenuSettingsSheet seeds local Compose state from GameAudio and RedeemFeatureStore when it
 * first enters composition. It then hands those state holders to callback factories such as
 * MusicToggle and RedeemSubmit, which update them so the switches, active-feature lines and notice
 * overlay redraw. The display name is not held here: the caller passes it in and receives edits
 * through onDisplayNameChange. Section, ToggleRow and ActiveLine are small stateless layout
 * helpers, and isBirthdaySeasonDeviceTime checks the device date against BirthdayModeSeason.
 */
package com.dralenex.android.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralenex.android.AppLanguage
import com.dralenex.android.DralenexTheme
import com.dralenex.android.L
import com.dralenex.android.LocalLocalization
import com.dralenex.android.audio.GameAudio
import com.dralenex.android.audio.GameSound
import com.dralenex.android.features.BirthdayModeSeason
import com.dralenex.android.features.RedeemFeatureID
import com.dralenex.android.features.RedeemFeatureStore
import com.dralenex.android.features.RedeemNoticeOverlay
import java.util.Calendar
import java.util.TimeZone

/**
 * Both the backdrop and the close button call onDismiss, so the caller decides whether the sheet
 * leaves composition. All local state below is remembered, so it is lost once the sheet leaves and
 * is read afresh the next time it opens.
 */
@Composable
fun MainMenuSettingsSheet(
    displayName: String,
    onDisplayNameChange: (String) -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val loc = LocalLocalization.current
    // Remembered so the shared GameAudio lookup happens once per composition rather than on every
    // recomposition; the same instance is passed to the toggle and redeem callbacks.
    val audio = remember { GameAudio.shared(context) }

    // The switches render from these copies of the audio flags, not from GameAudio directly. A
    // toggle therefore redraws only if its callback also writes the matching state holder, which
    // is why MusicToggle and SfxToggle receive it.
    val musicOn = remember { mutableStateOf(audio.musicEnabled) }
    val sfxOn = remember { mutableStateOf(audio.sfxEnabled) }
    var musicVol by remember { mutableStateOf(audio.musicVolume) }
    var sfxVol by remember { mutableStateOf(audio.sfxVolume) }
    // The state object is kept alongside the delegated var so the holder itself can be handed to
    // RedeemInputFilter and RedeemSubmit, which can then change the field's text and the notice
    // from outside this function.
    val redeemInputState = remember { mutableStateOf("") }
    var redeemInput by redeemInputState
    val redeemNoticeState = remember { mutableStateOf<com.dralenex.android.features.RedeemNoticeModel?>(null) }
    var redeemNotice by redeemNoticeState
    // Each unlock flag is read from RedeemFeatureStore only once, when the sheet first composes.
    // Later changes reach the UI only through these holders, which RedeemSubmit and the remove
    // button update.
    val birthdayUnlocked = remember { mutableStateOf(RedeemFeatureStore.isUnlocked(context, RedeemFeatureID.HAPPY_BIRTHDAY_MAIN_MENU)) }
    val emojiFastCooldown = remember { mutableStateOf(RedeemFeatureStore.isUnlocked(context, RedeemFeatureID.EMOJI_FAST_COOLDOWN)) }
    val emojiTripleSend = remember { mutableStateOf(RedeemFeatureStore.isUnlocked(context, RedeemFeatureID.EMOJI_TRIPLE_SEND)) }
    val emojiLinger = remember { mutableStateOf(RedeemFeatureStore.isUnlocked(context, RedeemFeatureID.EMOJI_LINGER_AT_TARGET)) }
    val emojiFlood = remember { mutableStateOf(RedeemFeatureStore.isUnlocked(context, RedeemFeatureID.EMOJI_FLOOD_ON_TRIPLET)) }

    // The half-transparent black scrim covers the whole screen and dismisses the sheet on any tap
    // that reaches it.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)).clickable(onClick = onDismiss),
        contentAlignment = Alignment.Center
    ) {
        // Background and border come before verticalScroll so the rounded frame stays fixed while
        // the contents scroll. Padding comes after it so the 18 dp inset scrolls with the
        // contents. Height is set to 92% of the backdrop and width to 360 dp.
        Column(
            Modifier
                .clickable(enabled = false, onClick = {})
                .fillMaxHeight(0.92f)
                .width(360.dp)
                .background(DralenexTheme.feltDark.copy(alpha = 0.96f), RoundedCornerShape(20.dp))
                .border(1.dp, DralenexTheme.themeAccent.copy(alpha = 0.4f), RoundedCornerShape(20.dp))
                .verticalScroll(rememberScrollState())
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "⚙ " + L("Settings", "设置"),
                    modifier = Modifier.weight(1f),
                    color = DralenexTheme.cream,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                // A 28 dp round close button, sharing onDismiss with the backdrop.
                Box(
                    Modifier.size(28.dp).background(DralenexTheme.feltGreen.copy(alpha = 0.5f), CircleShape).clickable(onClick = onDismiss),
                    contentAlignment = Alignment.Center
                ) { Text("✕", color = DralenexTheme.cream.copy(alpha = 0.7f), fontSize = 14.sp) }
            }

            // Tied to the remembered flag rather than to the store, so the greeting disappears at
            // once when Remove reward clears it.
            if (birthdayUnlocked.value) {
                Text(
                    L("Happy Birthday!", "生日快乐！"),
                    color = DralenexTheme.themeAccent.copy(alpha = 0.95f),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }

            Section(title = L("Display Name", "显示名称")) {
                // Controlled field: it shows only the displayName the caller passes back, so the
                // text never changes if the caller ignores the callback. DisplayNameLimit wraps
                // the caller's callback rather than replacing it.
                OutlinedTextField(
                    value = displayName,
                    onValueChange = DisplayNameLimit(onDisplayNameChange),
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    colors = TextFieldDefaults.colors(
                        focusedTextColor = DralenexTheme.cream,
                        unfocusedTextColor = DralenexTheme.cream,
                        focusedContainerColor = DralenexTheme.feltGreen.copy(alpha = 0.4f),
                        unfocusedContainerColor = DralenexTheme.feltGreen.copy(alpha = 0.3f),
                        cursorColor = DralenexTheme.themeAccent,
                        focusedIndicatorColor = DralenexTheme.themeAccent,
                        unfocusedIndicatorColor = DralenexTheme.themeAccent.copy(alpha = 0.5f)
                    )
                )
            }

            Section(title = L("Language", "语言")) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // One chip per AppLanguage entry, in declaration order. The highlighted chip
                    // follows loc.language from LocalLocalization, so it moves only when
                    // LanguageSelect's change is reflected there.
                    AppLanguage.entries.forEach { lang ->
                        val isSel = loc.language == lang
                        Box(
                            Modifier
                                .background(
                                    if (isSel) DralenexTheme.themeAccent else DralenexTheme.feltGreen.copy(alpha = 0.4f),
                                    RoundedCornerShape(8.dp)
                                )
                                .clickable(onClick = LanguageSelect(loc, lang))
                                .padding(horizontal = 12.dp, vertical = 8.dp)
                        ) {
                            Text(
                                lang.displayName,
                                color = if (isSel) DralenexTheme.feltDark else DralenexTheme.cream,
                                fontSize = 13.sp,
                                fontWeight = if (isSel) FontWeight.Bold else FontWeight.Medium
                            )
                        }
                    }
                }
            }

            Section(title = L("Audio", "音频")) {
                // Each row shows the remembered flag and passes the audio instance plus its holder
                // to the callback factory.
                ToggleRow(
                    label = L("Background music", "背景音乐"),
                    on = musicOn.value,
                    onChange = MusicToggle(audio, musicOn)
                )
                ToggleRow(
                    label = L("Sound effects", "音效"),
                    on = sfxOn.value,
                    onChange = SfxToggle(audio, sfxOn)
                )
            }

            Section(title = L("Redeem code", "兑换码")) {
                // Reads redeemInput but writes through RedeemInputFilter, so every keystroke goes
                // through that filter before it reaches the field.
                OutlinedTextField(
                    value = redeemInput,
                    onValueChange = RedeemInputFilter(redeemInputState),
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text(L("Enter code", "输入兑换码")) },
                    singleLine = true,
                    colors = TextFieldDefaults.colors(
                        focusedTextColor = DralenexTheme.cream,
                        unfocusedTextColor = DralenexTheme.cream,
                        focusedContainerColor = DralenexTheme.feltGreen.copy(alpha = 0.4f),
                        unfocusedContainerColor = DralenexTheme.feltGreen.copy(alpha = 0.3f),
                        cursorColor = DralenexTheme.themeAccent,
                        focusedIndicatorColor = DralenexTheme.themeAccent,
                        unfocusedIndicatorColor = DralenexTheme.themeAccent.copy(alpha = 0.5f)
                    )
                )
                // Success, already unlocked and invalid each get their notice; the birthday code
                // is refused out of season.
                Button(
                    onClick = RedeemSubmit(
                        loc, context, audio, redeemInputState, redeemNoticeState,
                        birthdayUnlocked, emojiFastCooldown, emojiTripleSend, emojiLinger, emojiFlood,
                    ),
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = DralenexTheme.themeAccent,
                        contentColor = DralenexTheme.feltDark
                    )
                ) { Text(L("Redeem", "兑换")) }

                // Each line appears only while its remembered unlock flag is true, so a successful
                // redeem that sets a flag shows its line on the next recomposition.
                if (emojiFastCooldown.value) ActiveLine(L("Active: Fast emoji cooldown", "已启用：表情冷却缩短"))
                if (emojiTripleSend.value) ActiveLine(L("Active: Triple emoji burst", "已启用：三连表情"))
                if (emojiLinger.value) ActiveLine(L("Active: Emoji lingers at target", "已启用：表情在对方处停留"))
                if (emojiFlood.value) ActiveLine(L("Active: Emoji flood", "已启用：表情淹没"))
                if (birthdayUnlocked.value) {
                    ActiveLine(L("Active: Happy Birthday mode", "已启用：生日快乐模式"))
                    // Deletes the persisted birthday unlock first, then clears the local flag so
                    // the banner, this line and this button vanish, and plays a tick as feedback.
                    // The four emoji unlocks have no remove control here.
                    Box(
                        Modifier.fillMaxWidth().padding(top = 4.dp)
                            .background(DralenexTheme.scoreLossRed, RoundedCornerShape(10.dp))
                            .clickable(onClick = {
                                RedeemFeatureStore.removeUnlock(context, RedeemFeatureID.HAPPY_BIRTHDAY_MAIN_MENU)
                                birthdayUnlocked.value = false
                                GameAudio.shared(context).play(GameSound.CARD_DEAL_TICK)
                            })
                            .padding(vertical = 10.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            L("Remove reward", "移除奖励"),
                            color = DralenexTheme.cream,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }
        }
    }

    // Shown whenever the notice holder is non-null, which RedeemSubmit can set; OK clears it. It
    // is emitted after the panel's Box, outside the backdrop.
    redeemNotice?.let { n ->
        RedeemNoticeOverlay(n, L("OK", "确定"), onDismiss = { redeemNotice = null })
    }
}

/**
 * Titles a group in the accent colour and stacks its content 8 dp below, with the same spacing
 * between content items.
 */
@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, color = DralenexTheme.themeAccent.copy(alpha = 0.9f), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        content()
    }
}

/**
 * Stateless: the switch shows on and reports taps through onChange, so it flips only if the caller
 * updates the value it passes back. The label's weight pushes the switch to the row's right edge.
 */
@Composable
private fun ToggleRow(label: String, on: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), color = DralenexTheme.cream, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        Switch(
            checked = on,
            onCheckedChange = onChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = DralenexTheme.themeAccent,
                checkedTrackColor = DralenexTheme.themeAccent.copy(alpha = 0.5f),
                uncheckedThumbColor = DralenexTheme.cream.copy(alpha = 0.7f),
                uncheckedTrackColor = DralenexTheme.feltGreen.copy(alpha = 0.5f)
            )
        )
    }
}

/**
 * One line of accent-coloured text marking a redeemed feature as active.
 */
@Composable
private fun ActiveLine(label: String) {
    Text(label, color = DralenexTheme.themeAccent.copy(alpha = 0.9f), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * True when today's UTC month and day fall inside BirthdayModeSeason's window, by the device clock.
 */
private fun isBirthdaySeasonDeviceTime(): Boolean {
    val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
    // Calendar months start at zero, so adding one gives 1 to 12. For example, 15 March in UTC
    // gives MONTH 2, so month 3 and day 15 go to isWithinSeason. Because the clock is read in UTC,
    // the date can differ from the local date near midnight.
    val month = cal.get(Calendar.MONTH) + 1
    val day = cal.get(Calendar.DAY_OF_MONTH)
    return BirthdayModeSeason.isWithinSeason(month, day)
}

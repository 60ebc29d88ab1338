/*
 * Builds the in-game settings UI in Compose: a round gear launcher button and a modal settings
 * sheet drawn over a dark scrim. The sheet keeps no game settings of its own. AI Assist choices
 * and the exit action go out through caller callbacks, language is written into the shared
 * localization object, and audio values go straight into the shared GameAudio instance. The sheet
 * stacks a Header and several Section blocks, using SegmentedRow for enum pickers. The scrim, the
 * header close box and both exit buttons all call onDismiss. The AI Assist section and the choice
 * of exit button depend on which optional callbacks the caller passes.
 */
package com.dralenex.android.game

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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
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
import com.dralenex.engine.BotRiskLevel
import com.dralenex.engine.HandSortMode

/**
 * Settings launcher button and the settings sheet, a centered modal
 * dialog drawn over the game table with a dark scrim.
 */
@Composable
fun SettingsLauncherButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The caller's modifier comes first in the chain, so any padding or offset it carries sits
    // outside the fixed 40dp circle. The fill, the border and the tap target all use that same
    // circle.
    Box(
        modifier = modifier
            .size(40.dp)
            .background(DralenexTheme.feltDark.copy(alpha = 0.6f), CircleShape)
            .border(1.dp, DralenexTheme.themeAccent.copy(alpha = 0.4f), CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Gear glyph drawn as text.
        Text(
            text = "⚙",
            color = DralenexTheme.themeAccent,
            fontSize = 22.sp,
        )
    }
}

/**
 * The AI Assist parameters come as current value plus change callback. The sheet only reports a
 * change and never flips a value itself, so the caller must pass the new value back for the UI to
 * update. The round-scope and assist-risk callbacks are invoked with a safe call, so when they are
 * null their controls still draw but taps do nothing.
 */
@Composable
fun SettingsSheet(
    sortMode: HandSortMode,
    onSortModeChange: (HandSortMode) -> Unit,
    botRiskLevel: BotRiskLevel,
    onRiskLevelChange: (BotRiskLevel) -> Unit,
    onNewGame: () -> Unit,
    onDismiss: () -> Unit,
    onRequestQuit: (() -> Unit)? = null,
    // AI Assist — the AI auto-plays for the player when true.
    aiAssistEnabled: Boolean = false,
    onAIAssistToggle: ((Boolean) -> Unit)? = null,
    aiAssistThisRoundOnly: Boolean = true,
    onAIAssistThisRoundOnlyToggle: ((Boolean) -> Unit)? = null,
    // Risk level for AI Assist only (separate from botRiskLevel, which is
    // the default-bot setting). User can run AI Assist at a different
    // risk than the bots.
    aiAssistRiskLevel: BotRiskLevel = BotRiskLevel.MEDIUM,
    onAIAssistRiskLevelChange: ((BotRiskLevel) -> Unit)? = null,
) {
    // The language picker assigns loc.language directly instead of calling back to the caller.
    val loc = LocalLocalization.current
    // Full-bleed scrim; tapping it dismisses the sheet.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.55f))
            .clickable { onDismiss() },
        contentAlignment = Alignment.Center,
    ) {
        // fillMaxHeight(0.9f) sizes the card from the scrim's full height, so on an 800dp-tall
        // screen the card is 720dp tall. The padding comes after verticalScroll, so the 18dp inset
        // sits inside the scrolling content and scrolls with it.
        Column(
            Modifier
                // Disabled no-op clickable on the card surface.
                .clickable(enabled = false) {}
                .background(DralenexTheme.feltDark.copy(alpha = 0.95f), RoundedCornerShape(18.dp))
                .border(1.dp, DralenexTheme.themeAccent.copy(alpha = 0.35f), RoundedCornerShape(18.dp))
                .fillMaxHeight(0.9f)
                .width(320.dp)
                .verticalScroll(rememberScrollState())
                .padding(18.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            // The header is inside the scrolling column, so it scrolls out of view on long content
            // instead of staying pinned.
            Header(onDismiss = onDismiss)

            // ── AI ASSIST ───────────────────────────────────────────
            //
            // The AI takes over the player's turns; the player can
            // jump back in any time. Shown only when a toggle callback
            // is provided.
            if (onAIAssistToggle != null) {
                // The label strings come from L with an English and a Chinese form, matching every
                // other visible string in the sheet.
                Section(title = L("AI Assist", "AI 托管")) {
                    // The help text switches on aiAssistEnabled, so it only changes when the
                    // caller passes a new value.
                    Text(
                        if (aiAssistEnabled)
                            L("The AI is playing for you. Tap \"Exit AI Assist\" on the table anytime to take back control.",
                              "AI 正在代你出牌。随时点击牌桌上的「退出 AI 托管」即可接管。")
                        else
                            L("Let the AI take your turns so you can just watch. You can jump back in anytime.",
                              "让 AI 代你出牌，你可以只观战。随时可以切回手动。"),
                        color = DralenexTheme.cream.copy(alpha = 0.75f),
                        fontSize = 12.sp,
                    )
                    // The click sends the negation of the value the caller passed. Red styling
                    // marks the button as the exit action while assist is on, and the accent color
                    // is used when it is off.
                    Button(
                        onClick = { onAIAssistToggle(!aiAssistEnabled) },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (aiAssistEnabled) DralenexTheme.scoreLossRed else DralenexTheme.themeAccent,
                            contentColor = if (aiAssistEnabled) DralenexTheme.cream else DralenexTheme.feltDark,
                        ),
                    ) {
                        Text(
                            if (aiAssistEnabled) L("Exit AI Assist", "退出 AI 托管")
                            else L("Turn on AI Assist", "开启 AI 托管"),
                        )
                    }
                    // The round-scope toggle and the assist risk picker appear only while assist
                    // is on, so turning assist off hides them without resetting their values.
                    if (aiAssistEnabled) {
                        // Scope toggle: assist for this round only or for
                        // the whole game.
                        Row(
                            Modifier.padding(top = 6.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // weight(1f) takes all free width, which pushes the toggle box to the
                            // right edge of the row.
                            Text(
                                L("Only this round", "仅本局"),
                                modifier = Modifier.weight(1f),
                                color = DralenexTheme.cream,
                                fontSize = 13.sp,
                            )
                            // clickable comes before padding, so the padded area around the glyph
                            // is also part of the tap target. The fill color and glyph both read
                            // aiAssistThisRoundOnly, so they track the caller's value rather than
                            // any local state.
                            Box(
                                Modifier
                                    .background(
                                        if (aiAssistThisRoundOnly) DralenexTheme.themeAccent.copy(alpha = 0.7f)
                                        else DralenexTheme.feltGreen.copy(alpha = 0.4f),
                                        RoundedCornerShape(6.dp),
                                    )
                                    .clickable { onAIAssistThisRoundOnlyToggle?.invoke(!aiAssistThisRoundOnly) }
                                    .padding(horizontal = 10.dp, vertical = 4.dp),
                                contentAlignment = Alignment.TopStart,
                            ) {
                                // A check mark means the assist lasts only this round, and a dash
                                // means it lasts the whole game.
                                Text(
                                    if (aiAssistThisRoundOnly) "✓" else "—",
                                    color = if (aiAssistThisRoundOnly) DralenexTheme.feltDark else DralenexTheme.cream,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                        }
                        // Risk level picker for AI Assist. Separate state
                        // from the bots' default risk so the user can run
                        // assist and bots independently.
                        Section(title = L("Risk level", "冒险程度")) {
                            // Labels are the raw enum names in BotRiskLevel declaration order and
                            // are not localized. The highlight follows aiAssistRiskLevel, not
                            // botRiskLevel.
                            SegmentedRow(
                                options = BotRiskLevel.entries.map { it.name to it },
                                selected = aiAssistRiskLevel,
                                onSelect = { onAIAssistRiskLevelChange?.invoke(it) },
                            )
                        }
                    }
                }
            }

            // ── LANGUAGE ────────────────────────────────────────────
            Section(title = L("Language", "语言")) {
                // Each AppLanguage entry is labeled with its displayName, and the highlight
                // compares each entry against loc.language.
                SegmentedRow(
                    options = AppLanguage.entries.map { it.displayName to it },
                    selected = loc.language,
                    onSelect = { loc.language = it },
                )
            }

            // ── AUDIO ───────────────────────────────────────────────
            // Music + SFX toggles and volume sliders backed by the
            // GameAudio singleton. State is mirrored into a
            // mutableStateOf so the Switch + Slider recompose when the
            // value changes.
            val ctxAudio = LocalContext.current
            // remember with no keys looks up the shared GameAudio once and keeps it for as long as
            // the sheet stays composed.
            val audio = remember { GameAudio.shared(ctxAudio) }
            // Each audio control pairs a remembered state, seeded once from GameAudio, with a
            // handler that writes the new value to both the state and GameAudio.
            Section(title = L("Audio", "音频")) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        L("Background music", "背景音乐"),
                        modifier = Modifier.weight(1f),
                        color = DralenexTheme.cream,
                        fontSize = 13.sp,
                    )
                    // Seeded from the current value at first composition;
                    // the change handler updates both the state and audio.
                    val musicOn = remember { mutableStateOf(audio.musicEnabled) }
                    // Setting the local state first makes the Switch redraw right away, and the
                    // second assignment pushes the same value into the audio settings.
                    Switch(
                        checked = musicOn.value,
                        onCheckedChange = {
                            musicOn.value = it
                            audio.musicEnabled = it
                        },
                        colors = audioSwitchColors(),
                    )
                }
                // This caption is dimmer and smaller than the row labels, so it reads as a
                // sub-label for the slider below it.
                Text(
                    L("Music volume", "音乐音量"),
                    modifier = Modifier.padding(top = 6.dp),
                    color = DralenexTheme.cream.copy(alpha = 0.72f),
                    fontSize = 11.sp,
                )
                // Because the state is seeded only at first composition, a music volume changed
                // elsewhere while the sheet is open will not move this slider.
                val musicVol = remember { mutableStateOf(audio.musicVolume) }
                // onValueChange fires on every drag step, so audio.musicVolume is written
                // continuously during a drag. Dragging to the track midpoint writes 0.5.
                Slider(
                    value = musicVol.value,
                    onValueChange = {
                        musicVol.value = it
                        audio.musicVolume = it
                    },
                    valueRange = 0f..1f,
                )
                // This row mirrors the music row: a weighted label on the left and a switch on the
                // right.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weighted label fills the free width and keeps the switch at the row's
                    // right edge.
                    Text(
                        L("Sound effects", "音效"),
                        modifier = Modifier.weight(1f),
                        color = DralenexTheme.cream,
                        fontSize = 13.sp,
                    )
                    // Seeded once from audio.sfxEnabled, like the music switch state.
                    val sfxOn = remember { mutableStateOf(audio.sfxEnabled) }
                    // The local state is updated before the audio setting, in the same order as
                    // the music switch.
                    Switch(
                        checked = sfxOn.value,
                        onCheckedChange = {
                            sfxOn.value = it
                            audio.sfxEnabled = it
                        },
                        colors = audioSwitchColors(),
                    )
                }
                // The caption for the effects slider uses the same dim style as the music volume
                // caption.
                Text(
                    L("Effects volume", "音效音量"),
                    modifier = Modifier.padding(top = 6.dp),
                    color = DralenexTheme.cream.copy(alpha = 0.72f),
                    fontSize = 11.sp,
                )
                // Seeded once at first composition, so outside changes to the effects volume are
                // not reflected while the sheet stays composed.
                val sfxVol = remember { mutableStateOf(audio.sfxVolume) }
                // Like the music slider, every drag step writes a value between 0 and 1 into
                // audio.sfxVolume.
                Slider(
                    value = sfxVol.value,
                    onValueChange = {
                        sfxVol.value = it
                        audio.sfxVolume = it
                    },
                    valueRange = 0f..1f,
                )
            }

            // sortMode, onSortModeChange, botRiskLevel and
            // onRiskLevelChange are accepted but not shown in this sheet.

            // ── EXIT ────────────────────────────────────────────────
            Section(title = L("Exit", "退出")) {
                // Only one of the two buttons shows, depending on whether onRequestQuit is
                // non-null. Both call onDismiss first, so the sheet is asked to close before the
                // quit flow or new game starts.
                if (onRequestQuit != null) {
                    // Close the sheet, then hand off to the caller's
                    // quit flow.
                    Button(
                        onClick = {
                            onDismiss()
                            onRequestQuit()
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = DralenexTheme.scoreLossRed,
                            contentColor = DralenexTheme.cream,
                        ),
                    ) { Text(L("Quit", "退出")) }
                } else {
                    // Without a quit callback, dismiss and start a new game.
                    Button(
                        onClick = {
                            onDismiss()
                            onNewGame()
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = DralenexTheme.scoreLossRed,
                            contentColor = DralenexTheme.cream,
                        ),
                    ) { Text(L("New game", "新游戏")) }
                }
            }
        }
    }
}

// ── HELPERS ───────────────────────────────────────────────────────────

@Composable
private fun audioSwitchColors(): androidx.compose.material3.SwitchColors =
    SwitchDefaults.colors(
        checkedThumbColor = DralenexTheme.feltDark,
        checkedTrackColor = DralenexTheme.themeAccent,
        uncheckedThumbColor = DralenexTheme.cream.copy(alpha = 0.75f),
        uncheckedTrackColor = DralenexTheme.feltDark.copy(alpha = 0.6f),
    )

/**
 * The title row shows a gear-prefixed localized title and a close box that calls the same
 * onDismiss as the scrim.
 */
@Composable
private fun Header(onDismiss: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the title take the remaining width, which keeps the close box at the
        // right.
        Text(
            text = "⚙ " + L("Settings", "设置"),
            color = DralenexTheme.cream,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f),
        )
        // The close box is a 28dp circle, and the whole circle is the tap target.
        Box(
            Modifier
                .size(28.dp)
                .background(DralenexTheme.feltGreen.copy(alpha = 0.5f), CircleShape)
                .clickable { onDismiss() },
            contentAlignment = Alignment.Center,
        ) {
            // The cross glyph is dimmed with 0.7 alpha so it reads as a secondary control.
            Text("✕", color = DralenexTheme.cream.copy(alpha = 0.7f), fontSize = 14.sp)
        }
    }
}

/**
 * Each section is a titled block with a 12dp top gap. Content is called inside the Column, so its
 * children stack vertically under the title.
 */
@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    // The top padding is the only spacing between consecutive sections.
    Column(Modifier.padding(top = 12.dp)) {
        // The title gets a 6dp bottom gap before the section's content.
        Text(
            title,
            color = DralenexTheme.themeAccent.copy(alpha = 0.9f),
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(bottom = 6.dp),
        )
        // Section adds no state; whatever content composes is placed directly under the title.
        content()
    }
}

/**
 * A segment is highlighted when its value equals selected. If nothing matches, no segment is
 * highlighted, and equal values would all be highlighted. Every segment gets weight(1f), so widths
 * are equal. Inside this sheet's 320dp card, three options get about 90.7dp each: 320 minus 36 of
 * card padding, minus 6 of row padding, minus two 3dp gaps, leaves 272, split three ways.
 */
@Composable
fun <T> SegmentedRow(
    options: List<Pair<String, T>>,
    selected: T,
    onSelect: (T) -> Unit,
) {
    // The rounded track background is drawn behind all the segments, and the 3dp padding keeps the
    // selected pill inset from its edge.
    Row(
        Modifier
            .fillMaxWidth()
            .background(DralenexTheme.feltGreen.copy(alpha = 0.4f), RoundedCornerShape(8.dp))
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // Segments follow the order of options, and each label is shown as given without
        // localization.
        for ((label, value) in options) {
            // Selection uses equals, so selection depends on the equality of T.
            val isSelected = value == selected
            // Tapping an already selected segment still calls onSelect with the same value, and
            // the caller decides whether that changes anything.
            Box(
                Modifier
                    .weight(1f)
                    .background(
                        if (isSelected) DralenexTheme.themeAccent else Color.Transparent,
                        RoundedCornerShape(6.dp),
                    )
                    .clickable { onSelect(value) }
                    .padding(vertical = 7.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The selected segment uses the dark felt color in bold text on the accent pill,
                // while the others use dimmed cream in medium weight.
                Text(
                    label,
                    color = if (isSelected) DralenexTheme.feltDark else DralenexTheme.cream.copy(alpha = 0.8f),
                    fontSize = 12.sp,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                )
            }
        }
    }
}

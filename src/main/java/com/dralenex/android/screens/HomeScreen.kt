/*
 * Draws the main menu as a full-screen Box with three regions: side buttons on the left, a centre
 * card, and an optional version label at the bottom left. The side buttons and the overlays below
 * the Box share a set of remembered visibility flags: a click sets a flag, and the overlay's
 * dismiss callback clears it. The centre card shows the multiplayer connection status and, when a
 * reconnect snapshot exists, a reconnect button. Host and Join pass the display name to their
 * callbacks trimmed, falling back to a localized "Player" when it is blank. The birthday greeting
 * depends on a RedeemFeatureStore flag, which is read at first composition and read again whenever
 * the settings sheet closes.
 */
package com.dralenex.android.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralenex.android.DralenexTheme
import com.dralenex.android.L
import com.dralenex.android.R
import com.dralenex.android.features.RedeemFeatureID
import com.dralenex.android.features.RedeemFeatureStore
import com.dralenex.android.multiplayer.MultipeerManager

/**
 * Only Host and Join receive the name; the screen shows displayName itself only inside the
 * settings sheet. Edits made there reach the caller through onDisplayNameChange, and the screen
 * relies on the caller passing the new value back in.
 */
@Composable
fun HomeScreen(
    multiplayer: MultipeerManager,
    displayName: String,
    onDisplayNameChange: (String) -> Unit,
    onHost: (String) -> Unit,
    onJoin: (String) -> Unit,
    onReconnect: () -> Unit,
    onPlaySingle: () -> Unit,
    versionBuild: String = "",
) {
    // The context is kept so that both the initial RedeemFeatureStore read and the re-read in the
    // settings dismiss callback use the same context.
    val ctx = LocalContext.current
    // These flags are wrapped in remember, so they survive recomposition but reset to false when
    // HomeScreen leaves the composition.
    var showTutorial by remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }
    var showStats    by remember { mutableStateOf(false) }
    // This flag is kept as a raw MutableState rather than a delegated var because the holder
    // itself is handed to ShowLabOnClick. The lab overlay's dismiss lambda writes to .value
    // directly.
    val showLab = remember { mutableStateOf(false) }
    // The store is queried only once here, because remember caches the result. A later unlock
    // stays invisible until the settings dismiss callback assigns this variable again.
    var birthdayActive by remember {
        mutableStateOf(RedeemFeatureStore.isUnlocked(ctx, RedeemFeatureID.HAPPY_BIRTHDAY_MAIN_MENU))
    }

    // Each child column or label places itself with its own align call, so the three regions don't
    // affect each other's position.
    Box(modifier = Modifier.fillMaxSize().background(DralenexTheme.feltDark)) {
        // ── Side buttons (left) ───────────────────────────────────
        Column(
            modifier = Modifier.align(Alignment.CenterStart).padding(start = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Each lambda only flips its flag to true; the matching if block after the Box then
            // composes the overlay.
            SideButton("🎓", L("Tutorial", "教程"))  { showTutorial = true }
            SideButton("📊", L("Stats",    "统计"))  { showStats    = true }
            SideButton("⚙️", L("Settings", "设置"))  { showSettings = true }
            // Unlike the other three buttons, the click handler here is whatever ShowLabOnClick
            // returns for the showLab holder, rather than an inline lambda.
            SideButton("🧪", L("Must-win lab", "必赢验算"), ShowLabOnClick(showLab))
        }

        // ── Center card ───────────────────────────────────────────
        Column(
            modifier = Modifier.align(Alignment.Center).widthIn(340.dp, 360.dp)
                .background(DralenexTheme.feltGreen.copy(alpha = 0.35f), RoundedCornerShape(20.dp))
                .border(1.dp, DralenexTheme.themeAccent.copy(alpha = 0.25f), RoundedCornerShape(20.dp))
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            // Logo
            Image(
                painter = painterResource(R.drawable.dralenex_mark),
                contentDescription = "Dralenex",
                modifier = Modifier
                    .size(64.dp, 64.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(DralenexTheme.themeAccent.copy(alpha = 0.1f), RoundedCornerShape(14.dp))
                    .border(1.5.dp, DralenexTheme.themeAccent.copy(alpha = 0.4f), RoundedCornerShape(14.dp)),
                contentScale = ContentScale.Crop
            )

            // Connection status text
            Text(multiplayer.connectionStatusText(),
                color = DralenexTheme.cream.copy(alpha = 0.82f), fontSize = 11.sp)

            // The greeting line is added only while birthdayActive is true. The card's 18.dp
            // spacing then places it between the status text and the button column.
            if (birthdayActive) {
                Text(L("Happy Birthday!", "生日快乐！"), color = DralenexTheme.themeAccent.copy(alpha = 0.95f),
                    fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }

            // Buttons
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Reconnect button (shown only when snapshot exists)
                if (multiplayer.hasReconnectSnapshot) {
                    // With compact = true, this button uses 11.dp vertical padding and 14.sp text,
                    // instead of the 14.dp and 16.sp that Host, Join and Bots use.
                    PrimaryButton(
                        label = L("Reconnect to last room", "重新加入上次的房间"),
                        compact = true,
                        onClick = onReconnect
                    )
                }

                // Name used when the display name is blank
                val playerFallback = L("Player", "玩家")

                // Host button
                PrimaryButton(
                    label   = L("Host a Game", "创建房间"),
                    onClick = { onHost(displayName.trim().ifEmpty { playerFallback }) }
                )

                // Join button
                PrimaryButton(
                    label   = L("Join a Game", "加入房间"),
                    compact = false,
                    onClick = { onJoin(displayName.trim().ifEmpty { playerFallback }) }
                )

                // Single-player game against three bots
                PrimaryButton(
                    label   = L("Play vs Bots", "人机对战"),
                    onClick = onPlaySingle
                )
            }
        }

        // ── Version label (bottom-left) ───────────────────────────
        if (versionBuild.isNotBlank()) {
            // With the default empty versionBuild, isNotBlank is false, so the label is not
            // composed at all.
            Text(
                versionBuild,
                modifier  = Modifier.align(Alignment.BottomStart).padding(start = 20.dp, bottom = 10.dp),
                color     = DralenexTheme.cream.copy(alpha = 0.5f),
                fontSize  = 11.sp
            )
        }
    }

    // ── Overlays ──────────────────────────────────────────────────
    if (showTutorial) {
        // The overlays are emitted after the main Box inside HomeScreen, so they are composed
        // after the menu content.
        TutorialScreen(onDismiss = { showTutorial = false })
    }
    if (showStats) {
        StatsScreen(onDismiss = { showStats = false })
    }
    if (showLab.value) {
        MustWinLabScreen(onDismiss = { showLab.value = false })
    }
    // The settings sheet is the place where a feature could be unlocked.
    if (showSettings) {
        // On dismiss, the birthday flag is re-read before showSettings is cleared. If the greeting
        // was just unlocked, the same state change that closes the sheet also makes it appear on
        // the card.
        MainMenuSettingsSheet(
            displayName         = displayName,
            onDisplayNameChange = onDisplayNameChange,
            onDismiss          = {
                birthdayActive = RedeemFeatureStore.isUnlocked(ctx, RedeemFeatureID.HAPPY_BIRTHDAY_MAIN_MENU)
                showSettings   = false
            }
        )
    }
}

/**
 * The fixed 150.dp width gives all four side buttons equal size, whatever their label length.
 */
@Composable
private fun SideButton(icon: String, label: String, onClick: () -> Unit) {
    // Because clickable comes after background and border but before padding, the whole padded
    // rounded box responds to taps, not just the text.
    Row(
        modifier = Modifier
            .width(150.dp)
            .background(DralenexTheme.feltDark.copy(alpha = 0.55f), RoundedCornerShape(12.dp))
            .border(1.dp, DralenexTheme.themeAccent.copy(alpha = 0.35f), RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(icon, fontSize = 15.sp)
        Text(label, color = DralenexTheme.themeAccent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * fillMaxWidth stretches the button to the centre card's inner width. That width is the 340–360.dp
 * card minus 24.dp of padding on each side, so 292–312.dp.
 */
@Composable
private fun PrimaryButton(label: String, compact: Boolean = false, onClick: () -> Unit) {
    Box(
        modifier = Modifier.fillMaxWidth()
            .background(DralenexTheme.themeAccent, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(vertical = if (compact) 11.dp else 14.dp),
        contentAlignment = Alignment.Center
    ) {
        // The feltDark text colour contrasts with the themeAccent fill, the reverse of SideButton,
        // which puts accent text on a dark background.
        Text(label, color = DralenexTheme.feltDark,
            fontSize = if (compact) 14.sp else 16.sp, fontWeight = FontWeight.Bold)
    }
}

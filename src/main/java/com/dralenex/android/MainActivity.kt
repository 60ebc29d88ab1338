package com.dralenex.android

import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch
import com.dralenex.android.audio.GameAudio
import com.dralenex.android.features.BirthdaySeasonGate
import com.dralenex.android.multiplayer.MultipeerManager
import com.dralenex.android.multiplayer.Setup
import com.dralenex.android.photon.PhotonBridge

class MainActivity : ComponentActivity() {

    enum class Screen {
        HOME, HOST_SETUP, BROWSE, LOBBY, GAME_SINGLE, GAME_ONLINE
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disconnect errors are swallowed so teardown always completes.
        runCatching { PhotonBridge.disconnect() }
    }

    override fun onResume() {
        super.onResume()
        // Audio errors never break resume or pause.
        runCatching { GameAudio.shared(this).handleAppBecameActive() }
    }

    override fun onPause() {
        super.onPause()
        runCatching { GameAudio.shared(this).handleAppWillPause() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The smoke test result is only logged; a load failure does not stop startup.
        runCatching { PhotonBridge.nativeSmokeTest() }
            .onSuccess { Log.i("Dralenex", "Photon bridge: $it") }
            .onFailure { Log.e("Dralenex", "Photon bridge load failed", it) }

        runCatching { GameAudio.shared(this).warmUp() }
        setContent {
            val localization = remember { LocalizationState.fromContext(this@MainActivity) }
            val ctx = LocalContext.current
            // Keyed on the context, so a new context gets a new manager. Prefs are bound before
            // any effect uses it.
            val multiplayer = remember(ctx) {
                MultipeerManager().also { it.bindPrefs(ctx) }
            }

            // Each state is kept as a holder for the root content and the handlers, and read
            // here through a delegate.
            val screenState = remember { mutableStateOf(Screen.HOME) }
            var screen by screenState
            val liveSetupState = remember { mutableStateOf<Setup?>(null) }
            var liveSetup by liveSetupState
            val hostWinningScoreState = remember { mutableStateOf(50) }
            val hostDralenexOnlyState = remember { mutableStateOf(false) }

            // Display name is read once from prefs and written back
            // whenever it changes.
            val sharedPrefs = ctx.getSharedPreferences("dralenex.prefs", Context.MODE_PRIVATE)
            val displayNameState = remember {
                mutableStateOf(sharedPrefs.getString("dralenex.displayName", "") ?: "")
            }
            val displayName by displayNameState
            // This also runs on first composition, writing back the value just read. apply() saves
            // asynchronously.
            LaunchedEffect(displayName) {
                sharedPrefs.edit().putString("dralenex.displayName", displayName).apply()
            }

            // Version label as versionName.versionCode; empty if the
            // package lookup fails. Computed once and cached.
            val versionBuild = remember {
                runCatching {
                    val info = packageManager.getPackageInfo(packageName, 0)
                    "${info.versionName}.${info.versionCode}"
                }.getOrDefault("")
            }

            // Host-only passcode settings.
            val hostRequirePasscodeState = remember { mutableStateOf(false) }
            val hostPasscodeState = remember { mutableStateOf("") }

            // First-run flag, read from `dralenex.firstRunDone`.
            val showWelcomeState = remember {
                // The welcome shows whenever the flag is absent or false.
                mutableStateOf(!sharedPrefs.getBoolean("dralenex.firstRunDone", false))
            }

            // Follow pendingSetup and pull it into liveSetup once it arrives.
            LaunchedEffect(multiplayer) {
                // Poll for the next non-null pendingSetup while on HOME.
                while (true) {
                    // The loop ends once liveSetup is set, whether by a poll here or by a flow
                    // collector below. Away from HOME it keeps waiting but skips the poll, so a
                    // pending setup is only taken on HOME.
                    kotlinx.coroutines.delay(100)
                    if (liveSetup != null) break
                    if (screen != Screen.HOME) continue
                    val s = multiplayer.pendingSetup
                    if (s != null) {
                        liveSetup = s
                        break
                    }
                }
            }

            // Move from the browser to the lobby once a host is connected.
            LaunchedEffect(multiplayer) {
                // Only a connection made while browsing moves to the lobby; a host arriving on any
                // other screen does not change the screen. The room's code is null until in a room.
                snapshotFlow { multiplayer.roomCode.takeIf { multiplayer.isInRoom } }.collect { roomCode ->
                    if (roomCode != null && screen == Screen.BROWSE) screen = Screen.LOBBY
                }
            }

            // A setup received from the host moves a client to the online-game screen; the
            // manager is told while the online game is showing, and a confirmed quit vote or a
            // host dismissal returns to HOME.
            LaunchedEffect(multiplayer) {
                configureMultiplayerCallbacks(multiplayer, liveSetupState, screenState)
                // Each collect runs until the effect is cancelled, so both flows need their own
                // child coroutine. Collected one after the other, the second would never start.
                launch { observeClientSetup(multiplayer, liveSetupState, screenState) }
                launch { syncGameInProgress(screenState, multiplayer) }
            }

            // A birthday reward redeemed in season is removed once the season is over.
            LaunchedEffect(Unit) {
                BirthdaySeasonGate.enforceBirthdayRedeemExpiry(ctx)
            }

            CompositionLocalProvider(LocalLocalization provides localization) {
                MainActivityContent(
                    multiplayer = multiplayer,
                    versionBuild = versionBuild,
                    activity = this@MainActivity,
                    showWelcome = showWelcomeState,
                    displayName = displayNameState,
                    sharedPrefs = sharedPrefs,
                    screen = screenState,
                    hostRequirePasscode = hostRequirePasscodeState,
                    hostPasscode = hostPasscodeState,
                    hostWinningScore = hostWinningScoreState,
                    hostDralenexOnly = hostDralenexOnlyState,
                    liveSetup = liveSetupState,
                )
            }
        }
    }
}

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
import androidx.compose.ui.platform.LocalContext
import com.dralenex.android.audio.GameAudio
import com.dralenex.android.multiplayer.MultipeerManager
import com.dralenex.android.multiplayer.Setup
import com.dralenex.android.photon.PhotonBridge
import kotlinx.coroutines.launch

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

            var screen by remember { mutableStateOf(Screen.HOME) }
            var liveSetup by remember { mutableStateOf<Setup?>(null) }
            var hostWinningScore by remember { mutableStateOf(50) }
            var hostDralenexOnly by remember { mutableStateOf(false) }

            // Display name is read once from prefs and written back
            // whenever it changes.
            val sharedPrefs = ctx.getSharedPreferences("dralenex.prefs", Context.MODE_PRIVATE)
            var displayName by remember {
                mutableStateOf(sharedPrefs.getString("dralenex.displayName", "") ?: "")
            }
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
            var hostRequirePasscode by remember { mutableStateOf(false) }
            var hostPasscode by remember { mutableStateOf("") }

            // First-run flag, read from `dralenex.firstRunDone`.
            var showWelcome by remember {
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
                    val s = multiplayer.getPendingSetup()
                    if (s != null) {
                        liveSetup = s
                        break
                    }
                }
            }

            // Move from the browser to the lobby once a host is connected.
            LaunchedEffect(multiplayer) {
                // Only a connection made while browsing moves to the lobby; a host arriving on any
                // other screen does not change the screen.
                multiplayer.connectedHost.collect { host ->
                    if (host != null && screen == Screen.BROWSE) screen = Screen.LOBBY
                }
            }

            // Both a received setup and a joined game start move to the
            // online-game screen.
            LaunchedEffect(multiplayer) {
                // Each collect runs until the effect is cancelled, so both flows need their own
                // child coroutine. Collected one after the other, the second would never start.
                launch {
                    multiplayer.setupReceived.collect { setup ->
                        liveSetup = setup
                        screen = Screen.GAME_ONLINE
                    }
                }
                launch {
                    multiplayer.joinedGameStart.collect { payload ->
                        var s = payload.setup
                        // Use the joiner's own deals when they match the
                        // host's deal count.
                        if (!payload.dealsForJoiner.isNullOrEmpty() &&
                            payload.dealsForJoiner.size == s.customDeals.size
                        ) {
                            // A null or empty joiner list, or one whose length differs from the
                            // host's, leaves the host's deals unchanged.
                            s = s.applyingCustomDeals(payload.dealsForJoiner)
                        }
                        liveSetup = s
                        screen = Screen.GAME_ONLINE
                    }
                }
            }

            CompositionLocalProvider(LocalLocalization provides localization) {
                AppContent(
                    multiplayer = multiplayer,
                    versionBuild = versionBuild,
                    activity = this@MainActivity,
                    showWelcome = showWelcome,
                    displayName = displayName,
                    sharedPrefs = sharedPrefs,
                    screen = screen,
                    hostRequirePasscode = hostRequirePasscode,
                    hostPasscode = hostPasscode,
                    hostWinningScore = hostWinningScore,
                    hostDralenexOnly = hostDralenexOnly,
                    liveSetup = liveSetup,
                )
            }
        }
    }
}

package com.dralenex.android

import android.content.SharedPreferences
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.dralenex.android.MainActivity.Screen
import com.dralenex.android.game.GameScreen
import com.dralenex.android.game.GameStateHolder
import com.dralenex.android.multiplayer.MultipeerManager
import com.dralenex.android.multiplayer.Setup
import com.dralenex.android.screens.BrowseScreen
import com.dralenex.android.screens.HomeScreen
import com.dralenex.android.screens.HostSetupScreen
import com.dralenex.android.screens.LobbyScreen
import com.dralenex.android.screens.WelcomeOverlay
import com.dralenex.engine.DralenexCard

/**
 * App shell — dispatches to the correct screen based on current state.
 */
@Composable
internal fun ScreenContent(
    multiplayer: MultipeerManager,
    versionBuild: String,
    activity: MainActivity,
    showWelcomeState: MutableState<Boolean>,
    displayNameState: MutableState<String>,
    sharedPrefs: SharedPreferences,
    screenState: MutableState<Screen>,
    hostRequirePasscodeState: MutableState<Boolean>,
    hostPasscodeState: MutableState<String>,
    hostWinningScoreState: MutableState<Int>,
    hostDralenexOnlyState: MutableState<Boolean>,
    liveSetupState: MutableState<Setup?>,
) {
    var showWelcome by showWelcomeState
    var displayName by displayNameState
    var screen by screenState
    var hostRequirePasscode by hostRequirePasscodeState
    var hostPasscode by hostPasscodeState
    var hostWinningScore by hostWinningScoreState
    var hostDralenexOnly by hostDralenexOnlyState
    var liveSetup by liveSetupState

    when {
        // The welcome overlay replaces every other screen until it is confirmed.
        showWelcome -> WelcomeOverlay(displayName = displayName, onConfirm = { name: String ->
            sharedPrefs.edit().putString("displayName", name).apply()
            displayName = name
            showWelcome = false
        })
        screen == Screen.HOME -> {
            val onChangeNameRemember = remember { { name: String -> displayName = name } }
            val onTogglePasscodeRemember = remember {
                { requirePasscode: Boolean ->
                    hostRequirePasscode = requirePasscode
                    // Every visit to host setup starts with an empty passcode.
                    hostPasscode = ""
                    screen = Screen.HOST_SETUP
                }
            }
            val onPlayOnlineRemember = remember(multiplayer) {
                { playerName: String ->
                    multiplayer.startBrowsing(playerName)
                    screen = Screen.BROWSE
                }
            }
            val onPlaySingleRemember = remember(multiplayer) {
                {
                    // Any open session is dropped before a single-player game starts.
                    multiplayer.disconnect()
                    screen = Screen.GAME_SINGLE
                }
            }
            HomeScreen(
                multiplayer = multiplayer,
                presenceName = displayName,
                onChangeName = onChangeNameRemember,
                onTogglePasscode = onTogglePasscodeRemember,
                onPlayOnline = onPlayOnlineRemember,
                onPlaySingle = onPlaySingleRemember,
                versionBuild = versionBuild,
            )
        }
        screen == Screen.HOST_SETUP -> HostSetupScreen(
            presenceName = displayName,
            requirePasscode = hostRequirePasscode,
            onRequirePasscodeChange = remember { { require: Boolean -> hostRequirePasscode = require } },
            passcode = hostPasscode,
            onPasscodeChange = remember { { code: String -> hostPasscode = code } },
            onBack = remember { { screen = Screen.HOME } },
            onStartLobby = remember(activity, multiplayer) {
                {
                    // These delegates are backed by state, so the name and passcode are read when
                    // the lobby starts, not when the lambda was remembered. A passcode is sent
                    // only when one is required; otherwise null.
                    multiplayer.hostRoom(activity, displayName, if (hostRequirePasscode) hostPasscode else null)
                    screen = Screen.LOBBY
                }
            },
        )
        screen == Screen.BROWSE -> BrowseScreen(
            multiplayer = multiplayer,
            onJoined = remember(multiplayer) {
                { roomName: String ->
                    multiplayer.joinRoom(roomName)
                    screen = Screen.LOBBY
                }
            },
            onCancel = remember(multiplayer) {
                {
                    multiplayer.disconnect()
                    screen = Screen.HOME
                }
            },
        )
        screen == Screen.LOBBY -> LobbyScreen(
            multiplayer = multiplayer,
            onStart = remember(multiplayer) {
                {
                    // The setup is stored before the screen switches, so the online holder is
                    // built from it.
                    liveSetup = multiplayer.startGame(hostWinningScore, hostDralenexOnly)
                    screen = Screen.GAME_ONLINE
                }
            },
            onBack = remember(multiplayer) {
                {
                    multiplayer.disconnect()
                    // Clearing the setup keeps a later game from starting with the previous setup.
                    liveSetup = null
                    screen = Screen.HOME
                }
            },
            winningScore = hostWinningScore,
            onWinningScoreChange = remember { { score: Int -> hostWinningScore = score } },
            dralenexOnly = hostDralenexOnly,
            onDralenexOnlyChange = remember { { only: Boolean -> hostDralenexOnly = only } },
        )
        screen == Screen.GAME_SINGLE -> GameScreen(
            holder = remember(hostDralenexOnly, hostWinningScore) {
                val deck = DralenexCard.fullDeck().shuffled()
                // deckOrder holds card ids in shuffled order, and the dealer is picked from 0 to 3
                // inclusive.
                val setup = Setup(
                    deckOrder = deck.map { it.id },
                    dealerIndex = (0..3).random(),
                    winningScore = hostWinningScore,
                    dralenexOnly = hostDralenexOnly,
                )
                GameStateHolder(setup = setup)
            },
        )
        screen == Screen.GAME_ONLINE -> {
            // The setup is read once here, so the log and the holder key use the same value.
            val setupForHolder = liveSetup
            // A negative local engine seat falls back to seat 0, so the holder always gets a seat
            // index that is not negative.
            val engineSeat = if (multiplayer.localEngineSeat >= 0) multiplayer.localEngineSeat else 0
            val botSeats = multiplayer.botEngineSeats
            val localActor = multiplayer.localActorNumber
            val seatActors = multiplayer.seatActors.toList()
            val seatAssigns = multiplayer.seatAssignments.toList()
            Log.i("Dralenex", "GAME_ONLINE: localActor=$localActor seatActors=$seatActors seatAssignments=$seatAssigns localEngineSeat=$engineSeat botSeats=$botSeats dealer=${setupForHolder?.dealerIndex}")
            GameScreen(
                holder = remember(engineSeat, setupForHolder, botSeats) {
                    GameStateHolder(localSeat = engineSeat, multiplayer = multiplayer, botSeats = botSeats, setup = setupForHolder)
                },
            )
        }
    }
}

/*
 * Composes one screen from state owned by the activity. The welcome overlay comes first, and
 * otherwise the current screen value picks the branch. Most callbacks are remembered handler
 * objects that hold the MutableState objects rather than copies of their values, so they write
 * into the same state the activity keeps. Moving between screens means assigning screenState,
 * which recomposes this function into another branch. Both game branches build a GameStateHolder:
 * single-player from a newly shuffled deck, online from liveSetup and the manager's seat data.
 */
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
    // These are property delegates, so reading one subscribes this composable to that state and
    // assigning one, as in screen = Screen.GAME_SINGLE, writes through to the state passed in.
    var showWelcome by showWelcomeState
    var displayName by displayNameState
    var screen by screenState
    var hostRequirePasscode by hostRequirePasscodeState
    var hostPasscode by hostPasscodeState
    var hostWinningScore by hostWinningScoreState
    var hostDralenexOnly by hostDralenexOnlyState
    var liveSetup by liveSetupState

    // The branches are checked top to bottom, and a screen value that no branch matches composes
    // nothing.
    when {
        // The welcome overlay replaces every other screen until it is confirmed.
        showWelcome -> WelcomeOverlay(
            initialDisplayName = displayName,
            onDone = remember { FirstRunNameHandler(sharedPrefs, displayNameState, showWelcomeState) },
        )
        screen == Screen.HOME -> {
            val onDisplayNameChange = remember { OnDisplayNameChanged(displayNameState) }
            // Every visit to host setup starts with the passcode off and empty.
            val onHost = remember {
                OnHostSetupReset(hostRequirePasscodeState, hostPasscodeState, screenState)
            }
            // Handlers keyed on multiplayer are rebuilt when a different manager instance is
            // passed, while unkeyed ones keep the instance from their first composition.
            val onJoin = remember(multiplayer) { OnBrowseNameChosen(multiplayer, screenState) }
            val onPlaySingle = remember(multiplayer) {
                {
                    // The manager's leave() runs before the screen changes, so it is called before
                    // the single-player branch composes.
                    multiplayer.leave()
                    screen = Screen.GAME_SINGLE
                }
            }
            HomeScreen(
                multiplayer = multiplayer,
                displayName = displayName,
                onDisplayNameChange = onDisplayNameChange,
                onHost = onHost,
                onJoin = onJoin,
                onReconnect = remember(multiplayer) { OnRejoinLastRoom(multiplayer, screenState) },
                onPlaySingle = onPlaySingle,
                versionBuild = versionBuild,
            )
        }
        screen == Screen.HOST_SETUP -> HostSetupScreen(
            displayName = displayName,
            requirePasscode = hostRequirePasscode,
            onRequirePasscodeChange = remember { OnRequirePasscodeChanged(hostRequirePasscodeState) },
            passcode = hostPasscode,
            // Digits only, at most four.
            onPasscodeChange = remember { OnPasscodeFilterChanged(hostPasscodeState) },
            onBack = remember { OnHomeSelected(screenState) },
            onCreate = remember(activity, multiplayer) {
                // The handler holds the states, so the name and passcode are read when the lobby
                // starts, not when it was remembered. A passcode is sent only when one is
                // required; otherwise an empty one.
                OnHostRoomStarted(multiplayer, displayNameState, activity, hostRequirePasscodeState, hostPasscodeState, screenState)
            },
        )
        // Unlike the back handler on host setup, the back handler here is given the manager as
        // well as the screen state.
        screen == Screen.BROWSE -> BrowseScreen(
            multiplayer = multiplayer,
            onRoomPicked = remember(multiplayer) { JoinRoomHandler(multiplayer, screenState) },
            onBack = remember(multiplayer) { LeaveToHomeHandler(multiplayer, screenState) },
        )
        // The winning score and dralenex-only flag chosen here are the same host states that the
        // single-player branch reads when it deals.
        screen == Screen.LOBBY -> LobbyScreen(
            multiplayer = multiplayer,
            onStart = remember(multiplayer) {
                // The start handler gets liveSetupState, which is the value the GAME_ONLINE branch
                // below passes to its holder.
                StartOnlineGameHandler(multiplayer, hostWinningScoreState, hostDralenexOnlyState, liveSetupState, screenState)
            },
            onBack = remember(multiplayer) { LeaveOnlineGameHandler(multiplayer, liveSetupState, screenState) },
            winningScore = hostWinningScore,
            onWinningScoreChange = remember { WinningScoreHandler(hostWinningScoreState) },
            dralenexOnly = hostDralenexOnly,
            onDralenexOnlyChange = remember { DralenexOnlyHandler(hostDralenexOnlyState) },
        )
        screen == Screen.GAME_SINGLE -> GameScreen(
            holder = remember(hostDralenexOnly, hostWinningScore) {
                // This shuffles again only when the remember block re-runs, not on every
                // recomposition.
                val deck = DralenexCard.fullDeck().shuffled()
                // deckIds holds card ids in shuffled order, and the dealer is picked from 0 to 3
                // inclusive.
                val setup = Setup(
                    deckIds = deck.map { it.id },
                    dealerIndex = (0..3).random(),
                    winningScore = hostWinningScore,
                    dralenexOnly = hostDralenexOnly,
                )
                GameStateHolder(initialSetup = setup)
            },
        )
        screen == Screen.GAME_ONLINE -> {
            val setupForHolder = liveSetup
            // A negative seat falls back to seat 0, so a localEngineSeat of -1 gives engineSeat 0.
            val engineSeat = if (multiplayer.localEngineSeat >= 0) multiplayer.localEngineSeat else 0
            val botSeats = multiplayer.botEngineSeats
            val localActor = multiplayer.localActorNumber
            // toList copies the seat collections, so the log below records their contents at this
            // moment.
            val seatActors = multiplayer.seatActors.toList()
            val seatAssigns = multiplayer.seatAssignments.toList()
            Log.i("Dralenex", "GAME_ONLINE: localActor=$localActor seatActors=$seatActors seatAssignments=$seatAssigns localEngineSeat=$engineSeat botSeats=$botSeats dealer=${setupForHolder?.dealerIndex}")
            // Not keyed on the bot seats: a seat handed to a bot or taken back mid-game keeps this
            // table, whose holder reads the bot seats from the manager.
            GameScreen(
                holder = remember(engineSeat, setupForHolder) {
                    GameStateHolder(localSeat = engineSeat, multiplayer = multiplayer, botEngineSeats = botSeats, initialSetup = setupForHolder)
                },
            )
        }
    }
}

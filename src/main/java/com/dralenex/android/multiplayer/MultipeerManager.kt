package com.dralenex.android.multiplayer

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.dralenex.android.AppLanguage
import com.dralenex.android.LocalLocalization
import com.dralenex.android.features.RedeemFeatureID
import com.dralenex.android.features.RedeemFeatureStore
import com.dralenex.android.photon.PhotonBridge
import com.dralenex.android.photon.PhotonListener
import com.dralenex.android.profile.ProfileAvatarStore
import java.util.UUID
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

/**
 * Multiplayer lobby + game-state transport over Photon.
 *
 * The Photon transport layer (connect/join/broadcast/etc.) lives in
 * [PhotonBridge]; this class only owns lobby/seat/quit-vote/game-state
 * policy (what to send, what's the host's call, how to validate incoming
 * messages) and forwards transport events through [photonListener] on
 * the main thread.
 *
 * Observable state is held in Compose snapshot state so any
 * @Composable reading these properties recomposes when they change.
 */
class MultipeerManager {
    enum class Role { NONE, HOST, CLIENT, BROWSER }

    data class LobbyPlayer(val actorNumber: Int, val name: String)

    data class DiscoveredRoom(val roomName: String, val hostName: String, val playerCount: Int, val hasPasscode: Boolean) {
        val displayTitle: String get() = "$hostName's room"
    }

    var role: Role by mutableStateOf(Role.NONE)
        private set
    var isConnecting: Boolean by mutableStateOf(false)
        internal set
    var isInRoom: Boolean by mutableStateOf(false)
        internal set
    var roomCode: String by mutableStateOf("")
        private set
    var localActorNumber: Int by mutableStateOf(-1)
        internal set
    var lastErrorMessage: String? by mutableStateOf(null)
        internal set

    /**
     * Seat→player assignments. Index is the LOBBY seat; value is the actor
     * number occupying that seat, or -1 if unclaimed.
     */
    var seatAssignments: IntArray by mutableStateOf(intArrayOf(-1, -1, -1, -1))
        internal set

    /** Non-null when a player has asked to swap seats with us on the settings screen. */
    var incomingSwapRequest: SeatSwapRequest? by mutableStateOf(null)
        private set

    /** Short status line after our swap request is declined (or other notice). */
    var seatSwapNotice: String? by mutableStateOf(null)

    /** JPEG bytes per actor (from profile photo broadcast); stored in bindable form for Compose. */
    private val playerAvatarJpegByActor = mutableStateMapOf<Int, ByteArray>()
    private val avatarBitmapCacheByActor = mutableMapOf<Int, Bitmap>()

    /** Which actors have birthday (theme) mode on; broadcast so every device matches. */
    private val playerBirthdayModeByActor = mutableStateMapOf<Int, Boolean>()

    /** True when [actorNr] has birthday mode enabled (synced from the room). */
    fun actorHasBirthdayMode(actorNr: Int): Boolean {
        if (actorNr < 0) return false
        return playerBirthdayModeByActor[actorNr] == true
    }

    /** True if any seated actor has birthday mode on. */
    fun anySeatedActorHasBirthdayMode(): Boolean =
        (0 until 4).any { s ->
            val a = seatAssignments.getOrNull(s) ?: return@any false
            actorHasBirthdayMode(a)
        }

    fun playerAvatarBitmap(forActor: Int): Bitmap? {
        if (forActor < 0) return null
        avatarBitmapCacheByActor[forActor]?.let { return it }
        val bytes = playerAvatarJpegByActor[forActor] ?: return null
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        avatarBitmapCacheByActor[forActor] = bmp
        return bmp
    }

    /** Avatar bitmap for the actor at [engineSeat], or null. */
    fun playerAvatarBitmapForEngineSeat(engineSeat: Int): Bitmap? {
        val actor = seatActors.getOrNull(engineSeat) ?: return null
        return playerAvatarBitmap(actor)
    }

    private var prefs: SharedPreferences? = null

    val hasReconnectSnapshot: Boolean
        get() = !prefs?.getString(PREF_RECONNECT_ROOM, null).isNullOrBlank()

    val reconnectSnapshotTitle: String
        get() = prefs?.getString(PREF_RECONNECT_TITLE, null) ?: ""

    /** Short multiplayer status line for the main menu / lobby (localized). */
    @Composable
    fun connectionStatusText(): String {
        val zh = LocalLocalization.current.language == AppLanguage.CHINESE
        val code = roomCode.ifBlank { if (zh) "房间" else "room" }
        val players = seatAssignments.count { it != -1 }
        return when {
            lastErrorMessage != null -> if (zh) "错误" else "Error"
            isConnecting && role == Role.HOST -> if (zh) "正在创建 $code……" else "Creating $code…"
            isConnecting && role == Role.CLIENT -> if (zh) "正在加入 $code……" else "Joining $code…"
            isConnecting && role == Role.BROWSER -> if (zh) "寻找房间中……" else "Finding rooms…"
            isInRoom && role == Role.HOST -> if (zh) "房主：$code（$players/4）" else "Hosting $code ($players/4)"
            isInRoom && role == Role.CLIENT -> if (zh) "房间：$code（$players/4）" else "In $code ($players/4)"
            role == Role.BROWSER && !isConnecting -> if (zh) "浏览房间" else "Browsing rooms"
            isInRoom -> if (zh) "已就绪" else "Ready"
            else -> if (zh) "已就绪" else "Ready"
        }
    }

    /** Persists the Photon room name so [rejoinLastPhotonRoom] still works after the process dies. */
    internal fun persistReconnectSnapshot() {
        val room = currentPhotonRoomName
        if (room.isBlank()) return
        prefs?.edit()?.apply {
            putString(PREF_RECONNECT_ROOM, room)
            putString(PREF_RECONNECT_TITLE, roomCode)
            putString(PREF_RECONNECT_DISPLAY_NAME, displayName)
            apply()
        }
    }

    private fun clearReconnectSnapshot() {
        prefs?.edit()?.apply {
            remove(PREF_RECONNECT_ROOM)
            remove(PREF_RECONNECT_TITLE)
            remove(PREF_RECONNECT_DISPLAY_NAME)
            apply()
        }
    }

    /** Rejoins the last saved Photon room (e.g. after returning to the app). */
    fun rejoinLastPhotonRoom(): Boolean {
        val p = prefs ?: return false
        val room = p.getString(PREF_RECONNECT_ROOM, null)?.takeIf { it.isNotBlank() } ?: return false
        val savedName = p.getString(PREF_RECONNECT_DISPLAY_NAME, null)?.takeIf { it.isNotBlank() }
            ?: displayName
        val title = p.getString(PREF_RECONNECT_TITLE, null).orEmpty()
        if (isInRoom || isConnecting) {
            PhotonBridge.disconnect()
        }
        clearState()
        displayName = savedName
        roomCode = title
        role = Role.CLIENT
        isConnecting = true
        pendingRejoinRoomName = room
        PhotonBridge.startBrowsing(savedName, photonListener)
        return true
    }

    /** Room to join once the lobby is reached during [rejoinLastPhotonRoom]. */
    internal var pendingRejoinRoomName: String? = null

    /** Engine seat order (index == absolute seat, dealer is 0) for `seatAssignments` keyed by lobby seat. */
    val seatActors: IntArray
        get() = intArrayOf(
            seatAssignments[0],
            seatAssignments[3],
            seatAssignments[2],
            seatAssignments[1]
        )

    /** Reverse of [seatActors] for UI that still needs to talk about lobby seats (0..3). */
    fun lobbySeatForEngineSeat(engineSeat: Int): Int? {
        if (engineSeat !in 0..3) return null
        return when (engineSeat) {
            0 -> 0
            1 -> 3
            2 -> 2
            3 -> 1
            else -> null
        }
    }

    /** The local player's engine seat (0..3), or -1 if not seated. */
    val localEngineSeat: Int
        get() = seatActors.indexOf(localActorNumber)
    val hasBots: Boolean
        get() = seatAssignments.any { isBotActor(it) }
    val botEngineSeats: Set<Int>
        get() = (0..3).filter { i -> isBotActor(seatActors[i]) }.toSet()

    var pendingSetup: Setup? by mutableStateOf(null)
        private set
    /** Call after the Activity consumes [pendingSetup] so we don't re-process it. */
    fun clearPendingSetup() { pendingSetup = null }

    /** True while a game is running; set via [markGameInProgress]. Host-side
     *  bot takeover and seat reclaim only run while this is set. */
    var isGameInProgress: Boolean = false
        private set

    /**
     * Name of each human player at game start — lobby seat → name.
     * Filled by [markGameInProgress]. This is the host's
     * authoritative record of who originally sat in each seat, used by
     * timeout-takeover (replace original-with-bot) and reclaim (swap
     * bot-with-original-when-they-rejoin) to verify identity.
     */
    internal val originalSeatNames: MutableMap<Int, String> = mutableMapOf()

    /** Last observed actor → name map. */
    internal var lastObservedActorNames: Map<Int, String> = emptyMap()

    /** Marks whether a game is running; when starting, records each human seat's name. */
    fun markGameInProgress(active: Boolean) {
        isGameInProgress = active
        if (!active) return
        originalSeatNames.clear()
        for (seat in 0..3) {
            val actor = seatAssignments.getOrNull(seat) ?: -1
            if (actor < 0 || isBotActor(actor)) continue
            originalSeatNames[seat] = nameByActor[actor] ?: "Player"
        }
    }

    /**
     * Fired on the host when a human seat is handed to a bot.
     * Args: (lobbySeat, replacedPlayerName).
     */
    var onPlayerReplacedByBot: ((Int, String) -> Unit)? = null

    // ── Players list ────────────────────────────────────────────────────
    val players: SnapshotStateList<LobbyPlayer> = mutableStateListOf()
    val discoveredRooms: SnapshotStateList<DiscoveredRoom> = mutableStateListOf()

    internal var displayName: String = "Player"
    internal var currentPhotonRoomName: String = ""

    // ── Callbacks for the game engine ───────────────────────────────────
    var onRemoteSetup: ((Setup) -> Unit)? = null
    var onRemoteAction: ((GameAction) -> Unit)? = null
    var onHostDismissed: (() -> Unit)? = null
    var onRejoinNeedsStateSync: ((Int, Int) -> Unit)? = null

    // Forwards raw transport events from PhotonBridge (called on transport
    // thread) onto the main thread, where all observable state mutation
    // and UI-facing callbacks belong.
    private val photonListener = object : PhotonListener {
        override fun onConnectedToMaster(region: String, cluster: String) = postMain(ConnectedToMasterAction(region, cluster))

        override fun onJoinedLobby() {
            postMain {
                if (pendingRejoinRoomName != null) {
                    JoinedLobbyAction(this@MultipeerManager)()
                } else if (role == Role.BROWSER) {
                    isConnecting = false
                }
            }
        }

        override fun onJoinedRoom(localPlayerNumber: Int) {
            postMain {
                JoinedRoomAction(this@MultipeerManager, localPlayerNumber)()
                lastErrorMessage = null
            }
        }

        override fun onLeftRoom() = postMain(LeftRoomAction(this@MultipeerManager))

        override fun onDisconnected() = postMain(DisconnectedAction(this@MultipeerManager))

        override fun onRosterChanged(actorNumbers: IntArray, names: Array<String>) =
            postMain(RosterChangedAction(this@MultipeerManager, actorNumbers, names))

        override fun onGameMessage(senderActorNr: Int, json: String) = postMain(GameMessageAction(this@MultipeerManager, senderActorNr, json))

        override fun onError(message: String) {
            postMain {
                ErrorAction(this@MultipeerManager, message)()
                isConnecting = false
            }
        }

        override fun onRoomListChanged(
            roomNames: Array<String>,
            hostNames: Array<String>,
            playerCounts: IntArray,
            hasPasscodes: BooleanArray
        ) = postMain(RoomListChangedAction(this@MultipeerManager, roomNames, hostNames, playerCounts, hasPasscodes))
    }

    // ── Lifecycle ───────────────────────────────────────────────────────

    /** Enable on-disk reconnect by room name across app restarts. */
    fun bindPrefs(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("dralenex.prefs", Context.MODE_PRIVATE)
    }

    /** Host creates a PUBLIC Photon room (shows up in browse). */
    fun hostPublicRoom(displayName: String, hostName: String, passcode: String = "") {
        this.displayName = displayName
        role = Role.HOST
        isConnecting = true
        isInRoom = false
        lastErrorMessage = null
        players.clear()
        seatAssignments = intArrayOf(-1, -1, -1, -1)
        nameByActor.clear()
        roomCode = hostName
        currentPhotonRoomName = "dralenex-" + hostName
        PhotonBridge.hostPublicRoom(displayName, hostName, passcode, photonListener, currentPhotonRoomName)
    }

    /** Client browses available public Photon rooms. */
    fun startBrowsing(displayName: String) {
        this.displayName = displayName
        role = Role.BROWSER
        isConnecting = true
        isInRoom = false
        lastErrorMessage = null
        players.clear()
        discoveredRooms.clear()
        PhotonBridge.startBrowsing(displayName, photonListener)
    }

    /** Joins a specific discovered room. */
    fun joinDiscoveredRoom(room: DiscoveredRoom) {
        role = Role.CLIENT
        roomCode = room.hostName
        currentPhotonRoomName = room.roomName
        PhotonBridge.joinPublicRoom(room.roomName)
    }

    /** Tears down the Photon room and clears all session state (callable from any screen). */
    fun leave() {
        PhotonBridge.disconnect()
        clearState()
        clearReconnectSnapshot()
        currentPhotonRoomName = ""
    }

    // ── Outbound ────────────────────────────────────────────────────────

    /** Host broadcasts initial game setup. */
    fun broadcastSetup(deckIds: List<String>, dealerIndex: Int, winningScore: Int, dralenexOnly: Boolean = false) {
        if (role != Role.HOST) return
        val actors = seatActors
        val order = actors.map { nameByActor[it] ?: "Player" }
        val msg = JSONObject().apply {
            put("type", "setup")
            put("deck", JSONArray(deckIds))
            put("dealerIndex", dealerIndex)
            put("seatOrder", JSONArray(order))
            put("seatActors", JSONArray(actors.toList()))
            put("winningScore", winningScore)
            put("dralenexOnly", dralenexOnly)
        }
        PhotonBridge.broadcast(msg.toString())
        pendingSetup = Setup(deckIds, dealerIndex, winningScore, dralenexOnly)
    }

    /**
     * Host-only admin: add a bot to a lobby seat that's currently empty.
     * The seat map is broadcast, and [seatActors] returns the synthetic
     * actor number so the engine seats it like any other player. If
     * [lobbySeat] is already occupied, this is a no-op.
     */
    fun hostAddBotToLobbySeat(lobbySeat: Int) {
        if (role != Role.HOST) return
        if (lobbySeat !in 0..3) return
        if (seatAssignments[lobbySeat] != -1) return
        val botId = nextBotActorNumber()
        val newSeats = seatAssignments.clone()
        newSeats[lobbySeat] = botId
        nameByActor[botId] = generateBotName()
        seatAssignments = newSeats
        broadcastSeatMap()
    }

    /** Removes a bot at the given lobby seat, leaving it empty. Host-only. */
    fun hostRemoveBotFromLobbySeat(lobbySeat: Int) {
        if (role != Role.HOST) return
        if (lobbySeat !in 0..3) return
        val cur = seatAssignments[lobbySeat]
        if (!isBotActor(cur)) return
        val newSeats = seatAssignments.clone()
        newSeats[lobbySeat] = -1
        nameByActor.remove(cur)
        seatAssignments = newSeats
        broadcastSeatMap()
    }

    /**
     * Broadcasts this device's Happy Birthday preference so all clients theme avatars and the break.
     */
    fun broadcastLocalBirthdayMode(context: Context) {
        if (!isInRoom) return
        val me = localActorNumber
        if (me < 0) return
        val enabled = RedeemFeatureStore.isUnlocked(
            context,
            RedeemFeatureID.HAPPY_BIRTHDAY_MAIN_MENU,
        )
        if (enabled) {
            playerBirthdayModeByActor[me] = true
        } else {
            playerBirthdayModeByActor.remove(me)
        }
        val msg = JSONObject().apply {
            put("type", "player_birthday_mode")
            put("actorNr", me)
            put("enabled", enabled)
        }
        PhotonBridge.broadcast(msg.toString())
    }

    /** Broadcasts this player’s profile photo (small JPEG) so peers can show it. */
    fun broadcastLocalPlayerAvatar(context: Context) {
        if (!isInRoom) return
        val me = localActorNumber
        if (me < 0) return
        val jpeg = ProfileAvatarStore.jpegDataForBroadcast(context)
        val payload = JSONObject().apply {
            put("type", "player_avatar")
            put("actorNr", me)
            if (jpeg != null && jpeg.size in 1..45_000) {
                put("jpeg", Base64.encodeToString(jpeg, Base64.NO_WRAP))
                val existing = playerAvatarJpegByActor[me]
                if (existing == null || !existing.contentEquals(jpeg)) {
                    playerAvatarJpegByActor[me] = jpeg
                    avatarBitmapCacheByActor.remove(me)
                }
            } else {
                put("jpeg", "")
                if (playerAvatarJpegByActor.remove(me) != null) {
                    avatarBitmapCacheByActor.remove(me)
                }
            }
        }
        PhotonBridge.broadcast(payload.toString())
    }

    /**
     * In-game, any participant asks the host to replace [lobbySeat]'s
     * human with an engine bot. Hosts just call the local swap path;
     * clients broadcast the request and rely on the host's
     * authoritative handler.
     */
    fun requestTimeoutBotTakeover(lobbySeat: Int) {
        if (lobbySeat !in 0..3) return
        if (role == Role.HOST) {
            hostReplaceSeatWithBot(lobbySeat)
        } else {
            val msg = JSONObject().apply {
                put("type", "timeout_takeover")
                put("seat", lobbySeat)
            }
            PhotonBridge.broadcast(msg.toString())
        }
    }

    /**
     * A previously-disconnected player asks to reclaim [lobbySeat] from
     * the bot currently holding it. The host runs the identity check
     * (must match the player who originally sat there), replaces the
     * bot with this player, and broadcasts the new seating.
     *
     * Safe to call defensively — the host rejects any claim that
     * doesn't match the original-name table.
     */
    fun requestReclaimSeatFromBot(lobbySeat: Int) {
        if (lobbySeat !in 0..3) return
        val me = localActorNumber
        if (me < 0) return
        if (role == Role.HOST) {
            hostReclaimSeatFromBot(lobbySeat, me)
        } else {
            val msg = JSONObject().apply {
                put("type", "reclaim_bot_seat")
                put("seat", lobbySeat)
                put("actorNr", me)
            }
            PhotonBridge.broadcast(msg.toString())
        }
    }

    /** Host-side replacement of a seat currently held by a human with an
     *  engine bot. Bot name is derived from the original player's name. */
    private fun hostReplaceSeatWithBot(lobbySeat: Int) {
        if (role != Role.HOST || !isGameInProgress) return
        if (lobbySeat !in 0..3) return
        val actor = seatAssignments[lobbySeat]
        if (actor < 0 || isBotActor(actor)) return
        val oldName = originalSeatNames[lobbySeat] ?: nameByActor[actor] ?: "Player"
        val botId = nextBotActorNumber()
        nameByActor[botId] = if (oldName.isNotEmpty()) "$oldName (bot)" else "Bot"
        val newSeats = seatAssignments.clone()
        newSeats[lobbySeat] = botId
        seatAssignments = newSeats
        broadcastSeatMap()
        onPlayerReplacedByBot?.invoke(lobbySeat, oldName)
    }

    /** Host-side reclaim: swap a bot at [lobbySeat] back to the original
     *  human, but only if [actorNr]'s name matches the original name
     *  recorded for that seat. */
    internal fun hostReclaimSeatFromBot(lobbySeat: Int, actorNr: Int) {
        if (role != Role.HOST || !isGameInProgress) return
        if (lobbySeat !in 0..3 || actorNr < 0) return
        if (!isBotActor(seatAssignments[lobbySeat])) return
        val expected = originalSeatNames[lobbySeat] ?: return
        // Verify the requester by name; unknown actors are rejected.
        val reqName = nameByActor[actorNr] ?: return
        if (expected.trim().equals(reqName.trim(), ignoreCase = true).not()) return
        // Never kick another human: if that actor is already seated elsewhere, deny.
        val priorSeat = seatAssignments.indexOf(actorNr)
        if (priorSeat in 0..3 && priorSeat != lobbySeat) return
        val botId = seatAssignments[lobbySeat]
        nameByActor.remove(botId)
        val newSeats = seatAssignments.clone()
        newSeats[lobbySeat] = actorNr
        seatAssignments = newSeats
        broadcastSeatMap()
    }

    /**
     * Asks to take over the bot seat at [lobbySeat]. Hosts apply it
     * directly; clients broadcast the request to the host.
     */
    fun requestSwapWithBot(lobbySeat: Int) {
        if (lobbySeat !in 0..3) return
        val actorAt = seatAssignments[lobbySeat]
        if (!isBotActor(actorAt)) return
        val me = localActorNumber
        if (me < 0) return
        if (role == Role.HOST) {
            hostHandleSwapWithBot(lobbySeat, me)
        } else {
            val msg = JSONObject().apply {
                put("type", "bot_swap")
                put("seat", lobbySeat)
                put("actorNr", me)
            }
            PhotonBridge.broadcast(msg.toString())
        }
    }

    /**
     * Host-side bot takeover: [actorNr] takes the bot's seat at
     * [lobbySeat]. If that player was already seated, the bot moves to
     * their old seat; otherwise the bot is dropped.
     */
    private fun hostHandleSwapWithBot(lobbySeat: Int, actorNr: Int) {
        if (role != Role.HOST) return
        val seats = seatAssignments.clone()
        if (lobbySeat !in 0..3) return
        if (!isBotActor(seats[lobbySeat])) return
        val botId = seats[lobbySeat]
        val prev = seats.indexOf(actorNr)
        if (prev in 0..3) {
            seats[prev] = botId
            seats[lobbySeat] = actorNr
        } else {
            nameByActor.remove(botId)
            seats[lobbySeat] = actorNr
        }
        seatAssignments = seats
        broadcastSeatMap()
    }

    private var lastSwapRequestAt = 0L

    companion object {
        /** Minimum milliseconds between [requestSeatSwap] calls. */
        const val SEAT_SWAP_COOLDOWN_MS = 8_000L
        const val MIN_WINNING_SCORE = 10
        const val MAX_WINNING_SCORE = 100
        const val WINNING_SCORE_STEP = 5

        private const val TAG = "Dralenex/MP"
        private const val PREF_RECONNECT_ROOM = "dralenex.reconnect.photonRoomName"
        private const val PREF_RECONNECT_TITLE = "dralenex.reconnect.hostedRoomTitle"
        private const val PREF_RECONNECT_DISPLAY_NAME = "dralenex.reconnect.displayName"

        /**
         * Lobby seat for each engine seat: entry [e] holds the lobby seat
         * (0..3) that is shown at engine seat [e].
         */
        private val LOBBY_FOR_ABSOLUTE = intArrayOf(0, 3, 2, 1)

        /** Bot seats use actor numbers at or below -100 (-100, -101, …). */
        fun isBotActor(actor: Int): Boolean = actor <= -100
    }

    /**
     * Swap seats with another player. Broadcast-only for the transport
     * layer; when both agree the host mutates `seatAssignments` and
     * all peers receive an updated seat_map.
     *
     * @return remaining ms when throttled, or `null` otherwise.
     */
    fun requestSeatSwap(otherActorNr: Int): Long? {
        val me = localActorNumber
        if (me < 0 || otherActorNr < 0 || otherActorNr == me) return null
        val now = System.currentTimeMillis()
        val elapsed = now - lastSwapRequestAt
        if (lastSwapRequestAt > 0L && elapsed < SEAT_SWAP_COOLDOWN_MS) {
            return SEAT_SWAP_COOLDOWN_MS - elapsed
        }
        lastSwapRequestAt = now
        val msg = JSONObject().apply {
            put("type", "seat_swap_request")
            put("requestId", UUID.randomUUID().toString())
            put("fromActorNr", me)
            put("toActorNr", otherActorNr)
            put("fromName", nameByActor[me] ?: displayName)
        }
        PhotonBridge.broadcast(msg.toString())
        return null
    }

    /** Accept or decline a pending [incomingSwapRequest]. */
    fun respondToIncomingSwapRequest(accepted: Boolean) {
        val req = incomingSwapRequest ?: return
        incomingSwapRequest = null
        val msg = JSONObject().apply {
            put("type", "seat_swap_response")
            put("requestId", req.id)
            put("fromActorNr", req.fromActorNr)
            put("toActorNr", req.toActorNr)
            put("accepted", accepted)
        }
        PhotonBridge.broadcast(msg.toString())
        if (accepted && role == Role.HOST) {
            hostPerformSeatSwap(req.fromActorNr, req.toActorNr)
        }
    }

    /** Host-side atomic swap of two actors' lobby seats. */
    private fun hostPerformSeatSwap(actorA: Int, actorB: Int) {
        if (role != Role.HOST) return
        val seats = seatAssignments.clone()
        val ia = seats.indexOf(actorA)
        val ib = seats.indexOf(actorB)
        if (ia !in 0..3 || ib !in 0..3) return
        val tmp = seats[ia]
        seats[ia] = seats[ib]
        seats[ib] = tmp
        seatAssignments = seats
        broadcastSeatMap()
    }

    /** Claims the seat at [lobbySeat] (0..3) on a non-host client. */
    fun requestSeatClaim(lobbySeat: Int) {
        if (role != Role.CLIENT) return
        if (lobbySeat !in 0..3) return
        val msg = JSONObject().apply {
            put("type", "seat_claim")
            put("seat", lobbySeat)
            put("actorNr", localActorNumber)
        }
        PhotonBridge.broadcast(msg.toString())
    }

    fun broadcastGameAction(action: GameAction) {
        if (!isInRoom) return
        val msg = JSONObject().apply {
            put("type", "action")
            put("seatIndex", action.seatIndex)
            put("actionType", action.actionType)
            action.writeFlatPayload(this)
        }
        PhotonBridge.broadcast(msg.toString())
    }

    // ── Quit vote ───────────────────────────────────────────────────────

    val quitVote = QuitVoteState()

    /** Broadcasts a quit vote reusing the existing action message format. */
    fun startQuitVote() {
        if (!isInRoom) return
        if (quitVote.active) return
        val seat = localEngineSeat
        if (seat < 0) return

        val myName = nameByActor[localActorNumber] ?: "Player"
        quitVote.start(myName, seat)
        quitVote.recordVote(seat)
        broadcastQuitVote(seat, myName, seat)
        scheduleHostBotQuitVotesIfNeeded()
        checkQuitVoteComplete()
    }

    fun agreeToQuit() {
        if (!quitVote.active) return
        val seat = localEngineSeat
        if (seat < 0) return
        if (seat in quitVote.voters) return

        quitVote.recordVote(seat)
        broadcastQuitVote(seat, quitVote.initiatorName, quitVote.initiatorEngineSeat)
        checkQuitVoteComplete()
    }

    fun denyQuitVote() {
        if (!quitVote.active) return
        val seat = localEngineSeat
        if (seat < 0) return
        val myName = nameByActor[localActorNumber] ?: "Player"
        broadcastQuitDeny(seat, myName)
        quitVote.cancel(myName)
    }

    private fun broadcastQuitVote(voterEngineSeat: Int, initiator: String, initiatorEngineSeat: Int) {
        val msg = JSONObject().apply {
            put("type", "action")
            put("seatIndex", voterEngineSeat)
            put("actionType", "quitVote")
            put("voterIndex", voterEngineSeat)
            put("initiator", initiator)
            put("initiatorIndex", initiatorEngineSeat)
        }
        PhotonBridge.broadcast(msg.toString())
    }

    private fun broadcastQuitDeny(voterEngineSeat: Int, voterName: String) {
        val msg = JSONObject().apply {
            put("type", "action")
            put("seatIndex", voterEngineSeat)
            put("actionType", "quitDeny")
            put("voterIndex", voterEngineSeat)
            put("voterName", voterName)
        }
        PhotonBridge.broadcast(msg.toString())
    }

    private fun broadcastQuitConfirmed() {
        val msg = JSONObject().apply {
            put("type", "action")
            put("seatIndex", -1)
            put("actionType", "quitConfirmed")
        }
        PhotonBridge.broadcast(msg.toString())
    }

    private fun checkQuitVoteComplete() {
        if (!quitVote.active) return
        if (quitVote.voters.size < quitVote.requiredCount) return
        broadcastQuitConfirmed()
        quitVote.cancel(null)
        mainHandler.postDelayed({ onQuitConfirmed?.invoke() }, 500)
    }

    var onQuitConfirmed: (() -> Unit)? = null

    /**
     * When this device is host and a quit vote is running, bot seats cast
     * their votes after a short random delay so the vote can reach the
     * threshold.
     */
    private fun scheduleHostBotQuitVotesIfNeeded() {
        if (role != Role.HOST) return
        if (!quitVote.active) return
        for (engineSeat in 0..3) {
            val actor = seatActors.getOrNull(engineSeat) ?: continue
            if (!isBotActor(actor)) continue
            if (engineSeat in quitVote.voters) continue
            val delay = random(700L..1600L)
            mainHandler.postDelayed({
                if (!quitVote.active) return@postDelayed
                if (engineSeat in quitVote.voters) return@postDelayed
                quitVote.recordVote(engineSeat)
                broadcastQuitVote(engineSeat, quitVote.initiatorName, quitVote.initiatorEngineSeat)
                checkQuitVoteComplete()
            }, delay)
        }
    }

    private fun random(r: LongRange): Long {
        val span = r.last - r.first + 1
        return r.first + Random.nextLong(span)
    }

    // ── Internals ───────────────────────────────────────────────────────

    private val mainHandler = Handler(Looper.getMainLooper())

    private fun postMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block()
        else mainHandler.post(block)
    }

    /** Engine seat → lobby display name, or null if vacant. */
    fun nameForEngineSeat(engineSeat: Int): String? {
        val actor = seatActors.getOrNull(engineSeat) ?: return null
        if (actor == -1) return null
        return nameByActor[actor]
    }

    internal fun clearState() {
        isInRoom = false
        isConnecting = false
        role = Role.NONE
        roomCode = ""
        localActorNumber = -1
        pendingSetup = null
        seatAssignments = intArrayOf(-1, -1, -1, -1)
        nameByActor.clear()
        players.clear()
        discoveredRooms.clear()
        quitVote.cancel(null)
        quitVote.clearDenialNotice()
    }

    internal val nameByActor: MutableMap<Int, String> = mutableMapOf()

    internal fun handleIncoming(sender: Int, json: String) {
        val msg = try { JSONObject(json) } catch (_: Throwable) {
            Log.w(TAG, "malformed JSON from $sender: $json"); return
        }

        when (msg.optString("type")) {
            "setup" -> handleSetup(msg)
            "action" -> when (msg.optString("actionType")) {
                "quitVote" -> handleRemoteQuitVote(msg)
                "quitDeny" -> handleRemoteQuitDeny(msg)
                "quitConfirmed" -> handleRemoteQuitConfirmed()
                else -> {
                    val action = gameActionFromJson(msg) ?: return
                    onRemoteAction?.invoke(action)
                }
            }
            "seat_claim" -> {
                if (role == Role.HOST && msg.optInt("actorNr", -1) == sender) handleSeatClaim(msg)
            }
            "seat_swap_request" -> if (msg.optInt("fromActorNr", -1) == sender) handleSeatSwapRequest(msg)
            "seat_swap_response" -> if (msg.optInt("toActorNr", -1) == sender) handleSeatSwapResponse(msg)
            "seat_map" -> applySeatMap(msg)
            "bot_add" -> if (role == Role.HOST) {
                val seat = msg.optInt("seat", -1)
                if (seat in 0..3) hostAddBotToLobbySeat(seat)
            }
            "bot_remove" -> if (role == Role.HOST) {
                val seat = msg.optInt("seat", -1)
                if (seat in 0..3) hostRemoveBotFromLobbySeat(seat)
            }
            "timeout_takeover" -> if (role == Role.HOST) {
                val seat = msg.optInt("seat", -1)
                if (seat in 0..3) hostReplaceSeatWithBot(seat)
            }
            "reclaim_bot_seat" -> if (role == Role.HOST) {
                val seatIdx = msg.optInt("seat", -1)
                val actor = msg.optInt("actorNr", -1)
                if (seatIdx in 0..3 && actor >= 0 && actor == sender) hostReclaimSeatFromBot(seatIdx, actor)
            }
            "bot_swap" -> if (role == Role.HOST) {
                val seatIdx = msg.optInt("seat", -1)
                val actor = msg.optInt("actorNr", -1)
                if (seatIdx in 0..3 && actor >= 0 && actor == sender) hostHandleSwapWithBot(seatIdx, actor)
            }
            "player_birthday_mode" -> applyIncomingPlayerBirthdayMode(msg)
            "player_avatar" -> applyIncomingPlayerAvatar(msg)
            else -> Log.i(TAG, "unhandled message type=${msg.optString("type")} from $sender")
        }
    }

    /** Seat-swap request sent to [toActorNr]; only shows if this device is that player. */
    private fun handleSeatSwapRequest(msg: JSONObject) {
        val to = msg.optInt("toActorNr", -1)
        val from = msg.optInt("fromActorNr", -1)
        if (to != localActorNumber || from < 0) return
        val id = msg.optString("requestId").ifBlank { UUID.randomUUID().toString() }
        val fromName = msg.optString("fromName").ifBlank {
            nameByActor[from] ?: "Player"
        }
        incomingSwapRequest = SeatSwapRequest(
            id = id,
            fromActorNr = from,
            toActorNr = to,
            fromName = fromName,
        )
    }

    /** Shows a decline notice to the requester; the host applies accepted swaps. */
    private fun handleSeatSwapResponse(msg: JSONObject) {
        val accepted = msg.optBoolean("accepted", false)
        val fromActor = msg.optInt("fromActorNr", -1)
        val toActor = msg.optInt("toActorNr", -1)
        if (fromActor == localActorNumber && !accepted) {
            val theirName = nameByActor[toActor] ?: "Player"
            seatSwapNotice = "$theirName declined your swap request"
        }
        if (accepted && role == Role.HOST) {
            hostPerformSeatSwap(fromActor, toActor)
        }
    }

    private fun applyIncomingPlayerBirthdayMode(msg: JSONObject) {
        val actor = msg.optInt("actorNr", -1)
        if (actor < 0) return
        val enabled = msg.optBoolean("enabled", false)
        if (enabled) {
            playerBirthdayModeByActor[actor] = true
        } else {
            playerBirthdayModeByActor.remove(actor)
        }
    }

    private fun applyIncomingPlayerAvatar(msg: JSONObject) {
        val actor = msg.optInt("actorNr", -1)
        if (actor < 0) return
        val b64 = msg.optString("jpeg", "")
        if (b64.isEmpty()) {
            if (playerAvatarJpegByActor.remove(actor) != null) {
                avatarBitmapCacheByActor.remove(actor)
            }
            return
        }
        val data = try {
            Base64.decode(b64, Base64.NO_WRAP)
        } catch (_: Throwable) {
            return
        }
        if (data.isEmpty() || data.size > 55_000) return
        // Validate image early so broken payloads never poison the cache.
        if (BitmapFactory.decodeByteArray(data, 0, data.size) == null) return
        val existing = playerAvatarJpegByActor[actor]
        if (existing != null && existing.contentEquals(data)) return
        playerAvatarJpegByActor[actor] = data
        avatarBitmapCacheByActor.remove(actor)
    }

    private fun handleSetup(msg: JSONObject) {
        val deckArr = msg.optJSONArray("deck") ?: return
        val deck = (0 until deckArr.length()).map { deckArr.optString(it) }
        val dealerIndex = msg.optInt("dealerIndex", 0)
        val winningScore = msg.optInt("winningScore", 50)
        val dralenexOnly = msg.optBoolean("dralenexOnly", false)

        val seatActorsArr = msg.optJSONArray("seatActors")
        if (seatActorsArr != null) {
            val actors = (0 until seatActorsArr.length()).map { seatActorsArr.optInt(it) }
            val seatOrderArr = msg.optJSONArray("seatOrder")
            if (seatOrderArr != null) {
                for (i in 0 until seatOrderArr.length()) {
                    val actor = actors.getOrNull(i) ?: continue
                    if (actor != -1) nameByActor[actor] = seatOrderArr.optString(i)
                }
            }
            // Inverse of seatActors: rebuild the lobby-keyed assignments
            // from the engine-seat order.
            val newLobby = intArrayOf(-1, -1, -1, -1)
            for (engineSeat in 0..3) {
                val lobbySeat = LOBBY_FOR_ABSOLUTE[engineSeat]
                newLobby[lobbySeat] = actors.getOrNull(engineSeat) ?: -1
            }
            seatAssignments = newLobby
            Log.i(
                TAG, "handleSetup: dealer=$dealerIndex seatActors=$actors → " +
                    "seatAssignments=${newLobby.toList()} myActor=$localActorNumber " +
                    "localEngineSeat=${actors.indexOf(localActorNumber)}"
            )
        } else {
            Log.w(TAG, "handleSetup: no seatActors field! dealer=$dealerIndex myActor=$localActorNumber")
        }

        val s = Setup(deck, dealerIndex, winningScore, dralenexOnly)
        pendingSetup = s
        onRemoteSetup?.invoke(s)
    }

    /** Client requested to sit at lobby seat [seat] (0..3). */
    private fun handleSeatClaim(msg: JSONObject) {
        val seat = msg.optInt("seat", -1)
        val actor = msg.optInt("actorNr", -1)
        if (seat !in 0..3 || actor == -1) return
        if (seatAssignments[seat] != -1 && seatAssignments[seat] != actor) return
        val newSeats = seatAssignments.clone()
        // If the claimant was seated somewhere else, vacate that seat.
        for (i in 0..3) if (newSeats[i] == actor) newSeats[i] = -1
        newSeats[seat] = actor
        seatAssignments = newSeats
        broadcastSeatMap()
    }

    private fun handleRemoteQuitVote(msg: JSONObject) {
        val voterSeat = msg.optInt("voterIndex", -1)
        if (voterSeat < 0) return

        if (!quitVote.active) {
            val initiator = msg.optString("initiator").ifEmpty { "Someone" }
            val initSeat = msg.optInt("initiatorIndex", voterSeat)
            quitVote.start(initiator, initSeat)
            // A remote peer started the vote; locally synthesized bot votes must
            // also run so engine bots are counted too.
            scheduleHostBotQuitVotesIfNeeded()
        }
        quitVote.recordVote(voterSeat)
        checkQuitVoteComplete()
    }

    private fun handleRemoteQuitDeny(msg: JSONObject) {
        if (!quitVote.active) return
        val voterName = msg.optString("voterName").ifEmpty { "A player" }
        quitVote.cancel(voterName)
    }

    private fun handleRemoteQuitConfirmed() {
        // A vote that already ended here, by completing or by a peer's confirmation, quits only once.
        if (!quitVote.active) return
        quitVote.cancel(null)
        onQuitConfirmed?.invoke()
    }

    /**
     * Applies a host-broadcast seat map to this device's local view.
     * Non-hosts trust the host's authority here — the host is the single
     * source of truth for who's sitting in which lobby seat. Hosts ignore
     * their own broadcasts (already up-to-date).
     */
    private fun applySeatMap(msg: JSONObject) {
        if (role == Role.HOST) return
        val arr = msg.optJSONArray("seats") ?: return
        val newSeats = IntArray(4) { -1 }
        val n = minOf(4, arr.length())
        for (i in 0 until n) newSeats[i] = arr.optInt(i, -1)
        seatAssignments = newSeats
        Log.i(TAG, "applySeatMap: seats=${newSeats.toList()} myActor=$localActorNumber localEngineSeat=${seatActors.indexOf(localActorNumber)}")
        val bots = msg.optJSONObject("bots")
        if (bots != null) {
            for (key in bots.keys()) {
                val actor = key.toIntOrNull() ?: continue
                nameByActor[actor] = bots.optString(key)
            }
        }
    }

    /** Pushes the current seat assignments to every peer. Host-only. */
    internal fun broadcastSeatMap() {
        if (role != Role.HOST) return
        val msg = JSONObject().apply {
            put("type", "seat_map")
            put("seats", JSONArray(seatAssignments.toList()))
            val bots = JSONObject()
            for (a in seatAssignments) if (isBotActor(a)) {
                bots.put(a.toString(), nameByActor[a] ?: "Bot")
            }
            put("bots", bots)
        }
        PhotonBridge.broadcast(msg.toString())
    }

    /** Finds the next free negative actor number for a bot. */
    private fun nextBotActorNumber(): Int {
        var n = -100
        while (seatAssignments.contains(n)) n--
        return n
    }

    /** Generates a unique "Bot N" name not already in use. */
    private fun generateBotName(): String {
        val existing = nameByActor.values.toHashSet()
        for (i in 1..50) {
            val candidate = "Bot $i"
            if (candidate !in existing) return candidate
        }
        return "Bot"
    }

}

/*
 * Lets the user browse multiplayer rooms held by a MultipeerManager and pick one. A header row has
 * a round back button and a centred title. Below it one of three bodies is drawn: a spinner while
 * multiplayer.isConnecting is true, a hint when no rooms are known, or a two-column grid of
 * RoomCard entries. The screen navigates nowhere itself. A tap on the back button calls onBack,
 * and a tap on a card passes that card's DiscoveredRoom to onRoomPicked. The state is read from
 * the manager during composition.
 */
package com.dralenex.android.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dralenex.android.DralenexTheme
import com.dralenex.android.L
import com.dralenex.android.multiplayer.MultipeerManager

/**
 * Stateless apart from what it reads from multiplayer. The caller owns navigation through the two
 * callbacks.
 */
@Composable
fun BrowseScreen(
    multiplayer: MultipeerManager,
    onRoomPicked: (MultipeerManager.DiscoveredRoom) -> Unit,
    onBack: () -> Unit,
) {
    Column(
        Modifier.fillMaxSize().background(DralenexTheme.feltDark).padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Circular 40dp back button. The clickable sits after background and border, so the
            // whole circle takes taps.
            Box(
                Modifier
                    .size(40.dp)
                    .background(DralenexTheme.feltGreen.copy(alpha = 0.55f), CircleShape)
                    .border(1.dp, DralenexTheme.themeAccent.copy(alpha = 0.35f), CircleShape)
                    .clickable { onBack() },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "\u2039",
                    color = DralenexTheme.themeAccent,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // This spacer and the one after the title share the leftover width equally, which
            // keeps the title centred between the button and the placeholder.
            Spacer(Modifier.fillMaxWidth().weight(1f))
            Text(
                L("Dralenex Rooms", "Dralenex 房间"),
                color = DralenexTheme.themeAccent,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.fillMaxWidth().weight(1f))
            // Empty 40dp box the same size as the back button. It balances the row so the title
            // sits at the true centre rather than shifted right.
            Box(Modifier.size(40.dp))
        }
        Spacer(Modifier.height(8.dp))
        // Read once per composition. The grid below gets the same list reference.
        val rooms: List<MultipeerManager.DiscoveredRoom> = multiplayer.discoveredRooms
        // Branch order matters. The spinner wins while connecting, even if rooms is already
        // non-empty, and the empty hint shows only when not connecting.
        when {
            multiplayer.isConnecting -> Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(color = DralenexTheme.themeAccent)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        L("Connecting to Photon HK\u2026", "正在连接 Photon HK\u2026\u2026"),
                        color = DralenexTheme.cream.copy(alpha = 0.75f),
                    )
                }
            }
            // Reached only when isConnecting is false and the list has no entries.
            rooms.isEmpty() -> Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    L("No rooms yet — be the first to host!", "暂无房间——快来开一个！"),
                    color = DralenexTheme.cream.copy(alpha = 0.75f),
                    fontSize = 14.sp,
                )
            }
            else -> LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // roomName is the stable item key, so cards keep their identity when the list
                // reorders. Keys in a lazy grid must be unique, so two rooms with the same
                // roomName would throw at layout.
                items(rooms, key = { it.roomName }) { room ->
                    RoomCard(room = room, onClick = { onRoomPicked(room) })
                }
            }
        }
    }
}

/**
 * One tappable tile per room, drawn with the same green fill and accent border as the back button.
 * It gets no state of its own, and its onClick is the only way out.
 */
@Composable
private fun RoomCard(room: MultipeerManager.DiscoveredRoom, onClick: () -> Unit) {
    // The clickable comes before padding, so the 14dp inner padding is part of the tap target.
    Column(
        Modifier
            .fillMaxWidth()
            .background(DralenexTheme.feltGreen.copy(alpha = 0.55f), RoundedCornerShape(14.dp))
            .border(1.dp, DralenexTheme.themeAccent.copy(alpha = 0.35f), RoundedCornerShape(14.dp))
            .clickable { onClick() }
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // maxLines = 1 with the default overflow clips a long title instead of wrapping, which
        // keeps every card in a grid row to the same title height.
        Text(
            room.displayTitle,
            color = DralenexTheme.themeAccent,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The capacity is fixed in the text. For example, a playerCount of 3 shows "3/4", and
            // nothing here caps a count above 4.
            Text(
                "${room.playerCount}/4",
                color = DralenexTheme.cream,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The extra glyph appears only for rooms with hasPasscode set. Otherwise the row holds
            // just the count.
            if (room.hasPasscode) {
                Text("\uD83D\uDD12", fontSize = 13.sp)
            }
        }
    }
}

/*
 * Renders a stateless Compose form where a host sees the room's title and can opt into a
 * four-digit passcode before creating a room. The caller owns all state. The passcode flag and
 * text arrive as parameters, and every change goes back out through the callbacks. Each
 * recomposition recomputes the display name, the title and whether Create is enabled from those
 * inputs. Turning the switch off also clears the passcode through onPasscodeChange. The Create box
 * only gets a click handler once the passcode condition holds.
 */
package com.dralenex.android.screens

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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dralenex.android.AppLanguage
import com.dralenex.android.DralenexTheme
import com.dralenex.android.L
import com.dralenex.android.LocalLocalization

/**
 * Takes displayName as typed, so blank or padded names are normalised here rather than by the
 * caller; onBack and onCreate are invoked directly from the two bottom boxes.
 */
@Composable
fun HostSetupScreen(
    displayName: String,
    requirePasscode: Boolean,
    onRequirePasscodeChange: (Boolean) -> Unit,
    passcode: String,
    onPasscodeChange: (String) -> Unit,
    onBack: () -> Unit,
    onCreate: () -> Unit,
) {
    // Trimming makes a name of only spaces, such as "   ", fall back to the localized default, and
    // strips surrounding whitespace from real names.
    val safeName = displayName.trim().takeIf { it.isNotEmpty() } ?: L("Player", "玩家")
    // The language is read directly so the name can be placed into each language's own pattern,
    // for example "Ann's room" versus "Ann 的房间".
    val isZh = LocalLocalization.current.language == AppLanguage.CHINESE
    val roomTitle = if (isZh) "$safeName 的房间" else "$safeName's room"
    // Create is allowed when no passcode is required, or when the passcode is exactly four
    // characters long: "123" or "12345" keep it disabled, "1234" enables it.
    val canCreate = !requirePasscode || passcode.length == 4

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(DralenexTheme.feltDark)
    ) {
        // The card stays between 340 and 360 dp wide and is centered in the full-screen dark
        // backdrop.
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .widthIn(min = 340.dp, max = 360.dp)
                .background(DralenexTheme.feltGreen.copy(alpha = 0.35f), RoundedCornerShape(20.dp))
                .border(1.dp, DralenexTheme.themeAccent.copy(alpha = 0.25f), RoundedCornerShape(20.dp))
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = L("Create Room", "创建房间"),
                color = DralenexTheme.themeAccent,
                fontWeight = FontWeight.SemiBold,
                fontSize = 18.sp
            )

            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                Text(
                    text = L("You're about to create", "即将创建"),
                    color = DralenexTheme.cream.copy(alpha = 0.75f),
                    fontSize = 12.sp
                )
                Text(
                    text = roomTitle,
                    color = DralenexTheme.cream,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(DralenexTheme.feltDark.copy(alpha = 0.35f), RoundedCornerShape(12.dp))
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The label's weight(1f) takes the remaining width, which pushes the switch to the
                // row's end.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Text(
                        text = L("Require 4-digit passcode", "需要四位数密码"),
                        color = DralenexTheme.cream,
                        fontSize = 13.sp,
                        modifier = Modifier.weight(1f)
                    )
                    // The new value is reported first; when switching off, the passcode is then
                    // cleared, so an old code neither lingers in caller state nor reappears when
                    // the switch is turned back on.
                    Switch(
                        checked = requirePasscode,
                        onCheckedChange = {
                            onRequirePasscodeChange(it)
                            if (!it) onPasscodeChange("")
                        },
                        colors = SwitchDefaults.colors(
                            checkedTrackColor = DralenexTheme.themeAccent,
                            checkedThumbColor = DralenexTheme.feltDark,
                            uncheckedTrackColor = DralenexTheme.feltDark.copy(alpha = 0.6f),
                            uncheckedThumbColor = DralenexTheme.cream.copy(alpha = 0.75f)
                        )
                    )
                }
                // The field is only composed while a passcode is required, but its text lives in
                // the caller, so hiding the field alone would not reset it.
                if (requirePasscode) {
                    // Input goes straight to onPasscodeChange without filtering or a length cap
                    // here; only canCreate enforces the four-character length.
                    OutlinedTextField(
                        value = passcode,
                        onValueChange = onPasscodeChange,
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = TextStyle(
                            fontWeight = FontWeight.Bold,
                            fontSize = 22.sp,
                            textAlign = TextAlign.Center
                        ),
                        placeholder = { Text("••••") },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.NumberPassword,
                            imeAction = ImeAction.Done
                        ),
                        singleLine = true,
                        colors = TextFieldDefaults.colors(
                            focusedTextColor = DralenexTheme.cream,
                            unfocusedTextColor = DralenexTheme.cream,
                            focusedContainerColor = DralenexTheme.feltDark.copy(alpha = 0.45f),
                            unfocusedContainerColor = DralenexTheme.feltDark.copy(alpha = 0.45f),
                            cursorColor = DralenexTheme.themeAccent,
                            focusedIndicatorColor = DralenexTheme.themeAccent,
                            unfocusedIndicatorColor = DralenexTheme.themeAccent.copy(alpha = 0.5f)
                        )
                    )
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The clickable modifier comes before padding, so the tappable area includes the
                // 12 dp vertical padding.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .background(DralenexTheme.feltDark.copy(alpha = 0.45f), RoundedCornerShape(12.dp))
                        .clickable(onClick = onBack)
                        .padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(L("Back", "返回"), color = DralenexTheme.themeAccent, fontWeight = FontWeight.SemiBold)
                }
                // When canCreate is false, the clickable modifier is left out entirely, so taps do
                // nothing; the only visual cue is the accent background dimmed to 35% alpha.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .background(
                            if (canCreate) DralenexTheme.themeAccent else DralenexTheme.themeAccent.copy(alpha = 0.35f),
                            RoundedCornerShape(12.dp)
                        )
                        .let { base -> if (canCreate) base.clickable(onClick = onCreate) else base }
                        .padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The dark label colour is kept in both states, so it stays readable against
                    // the accent background whether full or dimmed.
                    Text(L("Create", "创建"), color = DralenexTheme.feltDark, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

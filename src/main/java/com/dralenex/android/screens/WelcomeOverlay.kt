/*
 * Draws a dimmed full-screen overlay with a centered card where the player picks a language, types
 * a name and may choose a photo. The typed name lives only in local state and leaves through
 * onDone, trimmed, when the confirm box is tapped with a non-blank value. The photo goes from the
 * system visual media picker through ProfileAvatarStore.saveJPEG. A revision value is then re-read
 * and used as the key that reloads the preview bitmap. The language chips write straight to the
 * shared localization object instead of local state, and two private helpers draw the section
 * captions and the chips.
 */
package com.dralenex.android.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralenex.android.AppLanguage
import com.dralenex.android.DralenexTheme
import com.dralenex.android.L
import com.dralenex.android.LocalLocalization
import com.dralenex.android.profile.ProfileAvatarStore

/**
 * Welcome overlay: lets the player pick the app language, enter a display
 * name and optionally choose a profile photo.
 *
 * The trimmed name is handed back through `onDone`; the photo is written
 * directly by [ProfileAvatarStore] when it is picked.
 */
@Composable
fun WelcomeOverlay(
    initialDisplayName: String,
    onDone: (String) -> Unit,
) {
    // The context serves both the avatar store calls and the content resolver that reads the
    // picked image.
    val ctx = LocalContext.current
    // The chips read and assign language on this shared object, so the chosen language does not
    // live in this overlay's state.
    val loc = LocalLocalization.current

    // Seeded once from the initial name; later edits are kept across recompositions.
    var nameInput by remember { mutableStateOf(initialDisplayName) }
    // Holds the store's revision as state; assigning a new value here after a save is what
    // triggers the preview reload below.
    var avatarRev by remember { mutableStateOf(ProfileAvatarStore.revision(ctx)) }
    // Because this is keyed on avatarRev, the bitmap is loaded once and re-read only when the
    // revision changes; if a save leaves the revision equal, the old preview stays.
    val avatar = remember(avatarRev) { ProfileAvatarStore.loadImage(ctx) }

    // The picker hands back a null uri when the user backs out, and then nothing is read or saved.
    val pickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri != null) {
            // Reads the whole picked file into memory; a null stream from the resolver skips the
            // save entirely.
            val bytes = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            if (bytes != null) {
                // Any exception from saving or from reading the revision is swallowed here. Since
                // avatarRev is set only after saveJPEG returns, a failed save leaves the previous
                // preview on screen.
                runCatching {
                    ProfileAvatarStore.saveJPEG(ctx, bytes)
                    avatarRev = ProfileAvatarStore.revision(ctx)
                }
            }
        }
    }

    // Blank check on the trimmed text, so three spaces give false and keep the confirm box inert;
    // the same trim is applied to the value sent to onDone, so "  abc  " arrives as "abc".
    val nameOK = nameInput.trim().isNotEmpty()

    // Full-screen dim scrim with a width-clamped, scrolling card centered on it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.60f)),
        contentAlignment = Alignment.Center,
    ) {
        // The card is clamped between 360 and 400 dp wide and scrolls vertically, so content
        // taller than the screen can still be scrolled to.
        Column(
            modifier = Modifier
                .widthIn(min = 360.dp, max = 400.dp)
                .verticalScroll(rememberScrollState())
                .background(
                    DralenexTheme.feltGreen.copy(alpha = 0.35f),
                    RoundedCornerShape(22.dp),
                )
                .border(
                    1.dp, DralenexTheme.themeAccent.copy(alpha = 0.35f),
                    RoundedCornerShape(22.dp),
                )
                .padding(horizontal = 24.dp, vertical = 26.dp),
            verticalArrangement = Arrangement.spacedBy(22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Header
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // TextAlign.Center keeps wrapped lines centered; the column's horizontal alignment
                // only centers the text block, not the lines inside it.
                Text(
                    L("Welcome to Dralenex!", "欢迎来到 Dralenex！"),
                    color = DralenexTheme.themeAccent,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    L("Choose a name to get started.", "选一个名字开始吧。"),
                    color = DralenexTheme.cream.copy(alpha = 0.78f),
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                )
            }

            // Language segmented control
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Caption(L("LANGUAGE", "语言"))
                // The row is a rounded track with 4 dp inner padding, so the selected chip's pill
                // sits inset from the track's border.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            DralenexTheme.feltDark.copy(alpha = 0.55f),
                            RoundedCornerShape(28.dp),
                        )
                        .border(
                            1.dp, DralenexTheme.themeAccent.copy(alpha = 0.25f),
                            RoundedCornerShape(28.dp),
                        )
                        .padding(4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each chip takes weight 1f so the two split the row evenly; selection is
                    // compared against loc.language on each recomposition rather than stored here.
                    LanguageChip(
                        flag = "🇺🇸", title = "English",
                        selected = loc.language == AppLanguage.ENGLISH,
                        onClick = { loc.language = AppLanguage.ENGLISH },
                        modifier = Modifier.weight(1f),
                    )
                    LanguageChip(
                        flag = "🇨🇳", title = "简体中文",
                        selected = loc.language == AppLanguage.CHINESE,
                        onClick = { loc.language = AppLanguage.CHINESE },
                        modifier = Modifier.weight(1f),
                    )
                }
            }

            // Name field, capped at 18 characters
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Caption(L("YOUR NAME", "你的名字"))
                // Input over 18 characters is cut rather than rejected, so pasting 25 characters
                // keeps the first 18.
                OutlinedTextField(
                    value = nameInput,
                    onValueChange = { nameInput = it.take(18) },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("E.g. Cherry Blossom") },
                    colors = TextFieldDefaults.colors(
                        focusedTextColor = DralenexTheme.cream,
                        unfocusedTextColor = DralenexTheme.cream,
                        focusedContainerColor = DralenexTheme.feltDark.copy(alpha = 0.55f),
                        unfocusedContainerColor = DralenexTheme.feltDark.copy(alpha = 0.55f),
                        cursorColor = DralenexTheme.themeAccent,
                        focusedIndicatorColor = DralenexTheme.themeAccent,
                        unfocusedIndicatorColor = DralenexTheme.themeAccent.copy(alpha = 0.35f),
                    ),
                    singleLine = true,
                )
            }

            // Avatar picker
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // centered = true also makes the caption fill the width, which is what lets its
                // centered alignment take effect.
                Caption(L("PROFILE PHOTO (OPTIONAL)", "头像（可选）"), centered = true)
                // clip comes before border, background and clickable so the tap ripple stays
                // inside the 112 dp circle; a tap launches the picker limited to images.
                Box(
                    modifier = Modifier
                        .size(112.dp)
                        .clip(CircleShape)
                        .border(2.dp, DralenexTheme.themeAccent.copy(alpha = 0.65f), CircleShape)
                        .background(DralenexTheme.feltDark.copy(alpha = 0.55f), CircleShape)
                        .clickable {
                            pickerLauncher.launch(
                                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                            )
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // A null avatar means nothing was loaded, so the camera placeholder is shown
                    // instead of a bitmap.
                    if (avatar != null) {
                        // Crop scales the photo to cover the whole circle, trimming the edges of
                        // non-square images.
                        Image(
                            bitmap = avatar.asImageBitmap(),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize().clip(CircleShape),
                            contentScale = ContentScale.Crop,
                        )
                    } else {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text("📷", fontSize = 32.sp)
                            Text(
                                L("Tap to add", "点击添加"),
                                color = DralenexTheme.cream.copy(alpha = 0.7f),
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }
                // This hint appears only once a photo exists, taking over from the placeholder's
                // add prompt.
                if (avatar != null) {
                    Text(
                        L("Tap to change", "点击更换"),
                        color = DralenexTheme.cream.copy(alpha = 0.6f),
                        fontSize = 11.sp,
                    )
                }
            }

            // Confirm button, clickable only once a non-blank name is entered
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        if (nameOK) DralenexTheme.themeAccent
                        else DralenexTheme.themeAccent.copy(alpha = 0.38f),
                        RoundedCornerShape(14.dp),
                    )
                    .then(
                        if (nameOK) Modifier.clickable { onDone(nameInput.trim()) }
                        else Modifier
                    )
                    .padding(vertical = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The enabled look comes only from the background alpha set above, full when
                // nameOK and 0.38 otherwise; this label is the same in both states.
                Text(
                    L("Let's Play", "开始游戏"),
                    color = DralenexTheme.feltDark,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Small accent-coloured section label. Centering works only because it also switches the modifier
 * to fillMaxWidth, since a wrap-content Text has no spare width to align within.
 */
@Composable
private fun Caption(text: String, centered: Boolean = false) {
    Text(
        text,
        modifier = if (centered) Modifier.fillMaxWidth() else Modifier,
        color = DralenexTheme.themeAccent.copy(alpha = 0.9f),
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = if (centered) TextAlign.Center else TextAlign.Start,
    )
}

/** One arm of the segmented language control (pill-filled when selected). */
@Composable
private fun LanguageChip(
    flag: String,
    title: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // background comes before clickable, and padding comes after both, so the whole padded pill is
    // filled and tappable rather than just the flag and title.
    Box(
        modifier = modifier
            .background(
                if (selected) DralenexTheme.themeAccent else Color.Transparent,
                RoundedCornerShape(24.dp),
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(flag, fontSize = 18.sp)
            // Text turns to the dark tone on the filled selected pill and to translucent cream on
            // the transparent unselected one, keeping contrast against each background.
            Text(
                title,
                color = if (selected) DralenexTheme.feltDark else DralenexTheme.cream.copy(alpha = 0.88f),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

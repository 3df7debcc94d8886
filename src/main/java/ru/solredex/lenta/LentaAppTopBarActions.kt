/*
 * Draws the main screen's top-bar buttons: a channels button, a toggle between two feed modes, a
 * search icon, and then either a login button or a round profile avatar, chosen by the saved user
 * id. The class holds only callbacks, a Context and caller-owned MutableState values. invoke reads
 * and writes those states during composition, so a change made here, such as the mode string or
 * the profile focus flag, is seen by the caller and recomposes it as well. Channels and search
 * taps go to the callbacks. Login and profile taps start explicit activity intents through the
 * given Context.
 */
package ru.solredex.lenta

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * Top bar actions for the main screen. All state holders come from the caller, so it shares focus,
 * mode and user values with this bar.
 */
internal class LentaAppTopBarActions(
    private val onChannelsClick: () -> Unit,
    private val onSearchClick: () -> Unit,
    private val savedUserId: MutableState<Int>,
    private val context: Context,
    private val profileButtonFocusRequester: FocusRequester,
    private val currentAction: MutableState<String>,
    private val isProfileFocused: MutableState<Boolean>,
    private val savedUserAvatar: MutableState<String>,
) {
    /**
     * A composable operator, so the caller writes actions(scope) inside its top bar and the
     * buttons are emitted into the row being composed there.
     */
    @Composable
    operator fun invoke(
        topAppBarScope: RowScope,
    ) {
        // One shape instance serves both as each text button's own shape and as its border shape,
        // so the focus outline follows the same 8 dp rounded corners as the button.
        val buttonShape: RoundedCornerShape = RoundedCornerShape(8.dp)

        // Each button has its own remembered interaction source, so only the focused button gets
        // the 2 dp white border. Unfocused buttons get a zero-width transparent border.
        val channelsInteractionSource = remember { MutableInteractionSource() }
        // collectIsFocusedAsState turns the focus interactions into State, so gaining or losing
        // focus recomposes only the reads of this flag and switches the border between 2 dp and 0
        // dp.
        val channelsIsFocused by channelsInteractionSource.collectIsFocusedAsState()

        // The same interaction source goes into the button, so the focus events it emits are the
        // ones collected above. With a different source the border would never change.
        TextButton(
            onClick = onChannelsClick,
            modifier =
                Modifier
                    .border(
                        width = if (channelsIsFocused) 2.dp else 0.dp,
                        color = if (channelsIsFocused) Color.White else Color.Transparent,
                        shape = buttonShape,
                    ),
            shape = buttonShape,
            interactionSource = channelsInteractionSource,
            content = LentaAppTopBarContents.authorsLabel,
        )

        val actionInteractionSource = remember { MutableInteractionSource() }
        val actionIsFocused by actionInteractionSource.collectIsFocusedAsState()

        // The tap swaps currentAction between "new" and "popular", and any value other than "new"
        // becomes "new" on the next tap. The label names the mode a tap switches to: "Топ" while
        // the mode is "new", else "Новое".
        TextButton(
            onClick = {
                currentAction.value = if (currentAction.value == "new") "popular" else "new"
            },
            modifier =
                Modifier
                    .border(
                        width = if (actionIsFocused) 2.dp else 0.dp,
                        color = if (actionIsFocused) Color.White else Color.Transparent,
                        shape = buttonShape,
                    ),
            shape = buttonShape,
            interactionSource = actionInteractionSource,
            content = {
                Text(
                    if (currentAction.value == "new") "Топ" else "Новое",
                )
            },
        )

        val searchInteractionSource = remember { MutableInteractionSource() }
        val searchIsFocused by searchInteractionSource.collectIsFocusedAsState()

        // The 50 dp corner radius is larger than half the icon button's side, so the corners are
        // clamped and the focus outline is drawn round.
        IconButton(
            onClick = onSearchClick,
            modifier =
                Modifier
                    .border(
                        width = if (searchIsFocused) 2.dp else 0.dp,
                        color = if (searchIsFocused) Color.White else Color.Transparent,
                        shape = RoundedCornerShape(50.dp),
                    ),
            interactionSource = searchInteractionSource,
            content = LentaAppTopBarContents.searchIcon,
        )

        // -1 means no saved user, so a login button is shown. Any other id shows the profile
        // avatar instead.
        if (savedUserId.value == -1) {
            // This source is remembered inside the branch, so it is created when the login button
            // enters composition and dropped once a user id is saved and the branch leaves.
            val loginInteractionSource = remember { MutableInteractionSource() }
            val loginIsFocused by loginInteractionSource.collectIsFocusedAsState()

            // The tap starts LoginActivity through the held Context with an explicit intent that
            // carries no extras.
            TextButton(
                onClick = {
                    val intent = Intent(context, LoginActivity::class.java)
                    context.startActivity(intent)
                },
                modifier =
                    Modifier
                        .border(
                            width = if (loginIsFocused) 2.dp else 0.dp,
                            color = if (loginIsFocused) Color.White else Color.Transparent,
                            shape = buttonShape,
                        ),
                shape = buttonShape,
                interactionSource = loginInteractionSource,
                content = LentaAppTopBarContents.loginLabel,
            )
        } else {
            // Modifier order matters here. focusRequester and onFocusChanged come before
            // focusable() so they attach to this box's focus target. The border comes before clip,
            // so the outline is not clipped with the background.
            Box(
                modifier =
                    Modifier
                        .size(36.dp)
                        .focusRequester(profileButtonFocusRequester)
                        .onFocusChanged {
                            // Focus is written to caller-owned state, and the border above
                            // reads it back.
                            isProfileFocused.value = it.isFocused
                        }
                        .border(
                            width = if (isProfileFocused.value) 2.dp else 0.dp,
                            color = if (isProfileFocused.value) Color.White else Color.Transparent,
                            shape = CircleShape,
                        )
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.secondaryContainer)
                        .clickable(
                            onClick = {
                                val intent = Intent(context, ProfileActivity::class.java)
                                context.startActivity(intent)
                            },
                        )
                        .focusable(),
                contentAlignment = Alignment.TopStart,
                content = {
                    if (!savedUserAvatar.value.isNullOrEmpty()) {
                        // The avatar URL fills the 36 dp circle and is cropped to keep its aspect
                        // ratio. With no avatar, a centred person icon is shown.
                        AsyncImage(
                            model = savedUserAvatar.value,
                            contentDescription = "Аватар",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    } else {
                        // The icon is centred on its own because the box aligns content to
                        // TopStart. That suits the full-size avatar image, but would pin the
                        // smaller icon to the corner.
                        Icon(
                            imageVector = Icons.Default.Person,
                            contentDescription = "Профиль",
                            modifier = Modifier.align(alignment = Alignment.Center),
                            tint = Color.White,
                        )
                    }
                },
            )
        }
    }
}

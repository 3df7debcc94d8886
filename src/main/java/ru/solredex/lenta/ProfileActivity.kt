/*
 * Shows the signed-in user's profile screen. ProfileActivity reads the name and avatar URL from
 * the "LentaPrefs" preferences and passes them to ProfileScreen, along with a logout callback and
 * a back callback. ProfileScreen keeps no user data of its own; it only tracks whether each of its
 * three buttons has focus. Those focus flags decide a button's border, colour and text weight, and
 * whether a navigation sound plays, so the screen can be driven with a D-pad. Logout removes the
 * user keys and closes the activity; back simply closes it.
 */
package ru.solredex.lenta

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.view.SoundEffectConstants
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/** The saved user's profile; logging out forgets the user. */
class ProfileActivity : ComponentActivity() {
    /**
     * The preference reads sit inside the setContent lambda, so they run again whenever that
     * lambda recomposes. A missing key reads as the empty string default, and the elvis turns a
     * stored null into "" as well.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The same prefs instance is captured by the logout lambda, so the screen reads from and
        // removes from one store.
        val prefs = getSharedPreferences("LentaPrefs", MODE_PRIVATE)
        setContent {
            LentaTheme {
                // onLogout removes all three user keys in one editor and commits with apply(),
                // which updates memory at once and writes to disk in the background. It then calls
                // finish(), so logout and back both leave this screen.
                ProfileScreen(
                    name = prefs.getString("user_name", "") ?: "",
                    avatarUrl = prefs.getString("user_avatar", "") ?: "",
                    onLogout = {
                        prefs.edit().remove("user_id").remove("user_name").remove("user_avatar").apply()
                        finish()
                    },
                    onBack = { finish() }
                )
            }
        }
    }
}

/**
 * The caller supplies the data and the actions; the only state kept here is the three button focus
 * flags.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(
    name: String,
    avatarUrl: String,
    onLogout: () -> Unit,
    onBack: () -> Unit
) {
    // Landscape shrinks most sizes, for example the avatar is 100dp instead of 120dp and the two
    // main buttons are 48dp tall instead of 56dp.
    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    val context = LocalContext.current
    val view = LocalView.current

    // Each flag is read twice: in its onFocusChanged block to decide whether to play a sound, and
    // in styling to pick the border, colour and font weight.
    var isDownloadsFocused by remember { mutableStateOf(false) }
    var isAppsFocused by remember { mutableStateOf(false) }
    var isLogoutFocused by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("Профиль") },
                navigationIcon = {
                    IconButton(
                        onClick = onBack,
                        modifier = Modifier.onFocusChanged { 
                            // Unlike the three buttons below, the back button keeps no flag, so it
                            // plays the sound on every focus event that reports focused.
                            if (it.isFocused) view.playSoundEffect(SoundEffectConstants.NAVIGATION_UP)
                        }
                    ) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface
                )
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Avatar
            Box(
                modifier = Modifier
                    .size(if (isLandscape) 100.dp else 120.dp)
                    .clip(CircleShape),
                contentAlignment = Alignment.TopStart
            ) {
                // An empty URL falls back to a green circle showing the first letter of the name.
                // For example, "anna" shows "A", while an empty name gives take(1) == "" and
                // leaves the circle blank.
                if (avatarUrl.isNotEmpty()) {
                    AsyncImage(
                        model = avatarUrl,
                        contentDescription = "Avatar",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Box(
                        modifier = Modifier.fillMaxSize().background(Color(0xFF4CAF50), CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(name.take(1).uppercase(), color = Color.White, fontSize = if (isLandscape) 40.sp else 48.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }

            Spacer(modifier = Modifier.height(if (isLandscape) 12.dp else 16.dp))
            
            // The name is drawn in fixed white rather than a theme colour.
            Text(
                text = name,
                color = Color.White,
                fontSize = if (isLandscape) 20.sp else 24.sp,
                fontWeight = FontWeight.Bold
            )

            Spacer(modifier = Modifier.height(if (isLandscape) 24.dp else 32.dp))
            
            // Кнопка загрузок
            Button(
                onClick = { context.startActivity(Intent(context, DownloadedMoviesActivity::class.java)) },
                modifier = Modifier
                    .fillMaxWidth(0.8f)
                    .height(if (isLandscape) 48.dp else 56.dp)
                    .onFocusChanged { 
                        // The sound plays only when the button goes from unfocused to focused,
                        // because the flag is still false at that check and is set afterwards. A
                        // second focused event then finds the flag true and stays silent. Losing
                        // focus sets the flag back to false.
                        if (it.isFocused && !isDownloadsFocused) view.playSoundEffect(SoundEffectConstants.NAVIGATION_RIGHT)
                        isDownloadsFocused = it.isFocused 
                    }
                    .border(if (isDownloadsFocused) 3.dp else 0.dp, if (isDownloadsFocused) Color.White else Color.Transparent, RoundedCornerShape(12.dp)),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = if (isDownloadsFocused) Color(0xFFE65100) else Color(0xFFFF6D00))
            ) {
                // The bold weight follows the focus flag, so the label of the focused button
                // stands out next to the medium-weight labels of the others.
                Text("📥 Скачанные видео", color = Color.White, fontSize = if (isLandscape) 14.sp else 16.sp, fontWeight = if (isDownloadsFocused) FontWeight.Bold else FontWeight.Medium)
            }

            Spacer(modifier = Modifier.height(if (isLandscape) 12.dp else 16.dp))

            // The catalog URL opens through ACTION_VIEW, so whichever app handles web links is
            // chosen by the system.
            Button(
                onClick = {
                    // Переход на сайт
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.example/catalog"))
                    // A device without a browser (a TV box) gets the launch error, not a crash.
                    try { context.startActivity(intent) } catch (e: ActivityNotFoundException) { showLaunchError(context) }
                },
                modifier = Modifier
                    .fillMaxWidth(0.8f)
                    .height(if (isLandscape) 48.dp else 56.dp)
                    .onFocusChanged { 
                        // This uses the same transition gate as the downloads button, with its own
                        // flag, so moving between buttons plays one sound per newly focused
                        // button.
                        if (it.isFocused && !isAppsFocused) view.playSoundEffect(SoundEffectConstants.NAVIGATION_RIGHT)
                        isAppsFocused = it.isFocused 
                    }
                    .border(if (isAppsFocused) 3.dp else 0.dp, if (isAppsFocused) Color.White else Color.Transparent, RoundedCornerShape(12.dp)),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = if (isAppsFocused) Color(0xFF9C27B0) else Color(0xFF7B1FA2))
            ) {
                Text("📱 Наши приложения", color = Color.White, fontSize = if (isLandscape) 14.sp else 16.sp, fontWeight = if (isAppsFocused) FontWeight.Bold else FontWeight.Medium)
            }

            Spacer(modifier = Modifier.height(if (isLandscape) 12.dp else 16.dp))

            // The logout button is narrower and shorter than the two above it: 0.5 or 0.7 of the
            // width, and 40dp or 46dp tall. It calls straight through to the caller's onLogout.
            Button(
                onClick = onLogout,
                modifier = Modifier
                    .fillMaxWidth(if (isLandscape) 0.5f else 0.7f)
                    .height(if (isLandscape) 40.dp else 46.dp)
                    .onFocusChanged { 
                        // This is the same focus gate again. Its darker grey and white border mark
                        // the logout button when it is selected.
                        if (it.isFocused && !isLogoutFocused) view.playSoundEffect(SoundEffectConstants.NAVIGATION_RIGHT)
                        isLogoutFocused = it.isFocused 
                    }
                    .border(if (isLogoutFocused) 3.dp else 0.dp, if (isLogoutFocused) Color.White else Color.Transparent, RoundedCornerShape(12.dp)),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = if (isLogoutFocused) Color(0xFF757575) else Color(0xFF9E9E9E))
            ) {
                Text("🚪 Выйти из аккаунта", color = Color.White, fontSize = if (isLandscape) 14.sp else 16.sp, fontWeight = if (isLogoutFocused) FontWeight.Bold else FontWeight.Medium)
            }
            
            // Only in landscape is a 24dp spacer added after the last button, leaving room below
            // logout inside the scrolling column, where the shorter screen height is most likely
            // to make it scroll.
            if (isLandscape) {
                Spacer(modifier = Modifier.height(24.dp))
            }
        }
    }
}

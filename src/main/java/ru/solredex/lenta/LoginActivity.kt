/*
 * Shows a Compose sign-in screen that offers a Google account or an email flow, and sends the
 * Google ID token to a server that returns the user profile. LoginActivity wires LoginScreen's two
 * callbacks: the Google one passes the token to sendTokenToServer, and the email one starts
 * EmailAuthActivity. LoginScreen holds one loading flag and one timeout job for each method; a
 * check on both flags lets only one sign-in run at a time. On a successful server reply, the user
 * id, name and avatar go into the "LentaPrefs" shared preferences and the activity finishes.
 */
package ru.solredex.lenta

import android.os.Bundle
import androidx.activity.compose.setContent
import android.content.Intent
import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.io.IOException
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/** Sign-in choice: Google, email code, or none. */
class LoginActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            LentaTheme {
                LoginScreen(
                    webClientId = getString(R.string.default_web_client_id),
                    onGoogleLogin = { sendTokenToServer(it, this) },
                    onEmailLogin = { startActivity(Intent(this, EmailAuthActivity::class.java)) }
                )
            }
        }
    }
}

@Composable
fun LoginScreen(webClientId: String, onGoogleLogin: (String) -> Unit, onEmailLogin: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Width in dp drives the layout: above 600 each button takes half the width, otherwise 85%;
    // above 400 the skip option is shown.
    val screenWidth = LocalConfiguration.current.screenWidthDp
    val buttonFocusRequester = remember { FocusRequester() }
    val credentialManager = remember { CredentialManager.create(context) }
    
    val isGoogleLoading = remember { mutableStateOf(false) }
    val isEmailLoading = remember { mutableStateOf(false) }
    // The timeout jobs are kept in state so the login coroutines and the dispose handler can
    // cancel the timer that is still pending.
    val googleTimeoutJob = remember { mutableStateOf<kotlinx.coroutines.Job?>(null) }
    val emailTimeoutJob = remember { mutableStateOf<kotlinx.coroutines.Job?>(null) }

    // Проверка доступности Google Play Services
    val isGoogleServicesAvailable = remember { mutableStateOf(true) }
    // Runs once, on first composition. The Google button already has buttonFocusRequester attached
    // by then, so requestFocus has a target.
    LaunchedEffect(Unit) {
        buttonFocusRequester.requestFocus()
        try {
            val googleApiAvailability = com.google.android.gms.common.GoogleApiAvailability.getInstance()
            val result = googleApiAvailability.isGooglePlayServicesAvailable(context)
            isGoogleServicesAvailable.value = result == com.google.android.gms.common.ConnectionResult.SUCCESS
            
            if (!isGoogleServicesAvailable.value) {
                Toast.makeText(context, "Обновите Google Play Services", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            // Any exception from the availability check is treated the same as an unavailable
            // service: the Google button is disabled and launchGoogleLogin does nothing.
            isGoogleServicesAvailable.value = false
        }
    }

    // Функция для входа через Google (Credential Manager)
    val launchGoogleLogin = {
        // Проверка: не запущен ли уже вход
        if (!isGoogleLoading.value && !isEmailLoading.value && isGoogleServicesAvailable.value) {
            isGoogleLoading.value = true
            
            // Запускаем таймаут 30 секунд
            googleTimeoutJob.value = scope.launch {
                kotlinx.coroutines.delay(30000)
                if (isGoogleLoading.value) {
                    isGoogleLoading.value = false
                    Toast.makeText(context, "Превышено время ожидания", Toast.LENGTH_SHORT).show()
                }
            }
            
            scope.launch {
                try {
                    val googleIdOption = GetGoogleIdOption.Builder()
                        .setFilterByAuthorizedAccounts(false)
                        .setServerClientId(webClientId)
                        .setAutoSelectEnabled(false)
                        .build()

                    val request = GetCredentialRequest.Builder()
                        .addCredentialOption(googleIdOption)
                        .build()

                    // getCredential suspends while the system account picker is open and throws
                    // GetCredentialException if the user cancels or no credential is found.
                    val result = credentialManager.getCredential(context, request)
                    val credential = result.credential

                    // Any other credential type is skipped without a message; the finally block
                    // still clears the loading state.
                    if (credential is CustomCredential && 
                        credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                        val googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.data)
                        val idToken = googleIdTokenCredential.idToken
                        
                        Log.d("LentaAuth", "Токен получен, отправка на сервер...")
                        onGoogleLogin(idToken)
                    }
                } catch (e: GetCredentialException) {
                    Log.e("LentaAuth", "Ошибка авторизации: ${e.message}")
                    // The hint is chosen by substring in the exception message. A message
                    // containing the first or second text gets a specific hint; any other gets the
                    // generic failure text.
                    val errorMsg = when {
                        e.message?.contains("16") == true -> "Обновите Google Play Services"
                        e.message?.contains("No credentials") == true -> "Добавьте Google аккаунт в настройках"
                        else -> "Не удалось войти через Google"
                    }
                    Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show()
                } catch (e: kotlinx.coroutines.CancellationException) {
                    // The screen left: no error to show, and the cancellation goes on.
                    throw e
                } catch (e: Exception) {
                    Log.e("LentaAuth", "Неизвестная ошибка: ${e.message}")
                    Toast.makeText(context, "Ошибка входа: ${e.message}", Toast.LENGTH_LONG).show()
                } finally {
                    isGoogleLoading.value = false
                    googleTimeoutJob.value?.cancel()
                }
            }
        }
    }

    // Функция для входа через email
    val launchEmailLogin = {
        if (!isGoogleLoading.value && !isEmailLoading.value) {
            isEmailLoading.value = true
            // Same 30-second timer pattern as the Google path, held in its own job.
            emailTimeoutJob.value = scope.launch {
                kotlinx.coroutines.delay(30000)
                if (isEmailLoading.value) {
                    isEmailLoading.value = false
                    Toast.makeText(context, "Превышено время ожидания", Toast.LENGTH_SHORT).show()
                }
            }
            
            // onEmailLogin only starts another activity and returns at once, so there is no
            // completion to wait for here.
            onEmailLogin()
            // After 5 seconds this clears the loading flag and cancels the 30-second timer, so the
            // button becomes usable again once the user comes back.
            scope.launch {
                kotlinx.coroutines.delay(5000)
                isEmailLoading.value = false
                emailTimeoutJob.value?.cancel()
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "Авторизация",
            color = Color.White,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineLarge
        )

        Spacer(Modifier.height(8.dp))

        Text(
            text = "Выберите удобный способ входа для доступа к истории, " +
                   "избранному и синхронизации",
            modifier = Modifier.padding(horizontal = 24.dp),
            color = Color.Gray,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium
        )

        // The large gap separates the heading text from the two sign-in buttons.
        Spacer(Modifier.height(48.dp))

        // Кнопка входа через Google
        AuthOptionButton(
            text = "Войти через Google",
            backgroundColor = Color(0xFF4285F4),
            onClick = launchGoogleLogin,
            modifier = Modifier
                .focusRequester(buttonFocusRequester)
                .widthIn(max = 420.dp)
                .fillMaxWidth(if (screenWidth > 600) 0.5f else 0.85f),
            enabled = isGoogleServicesAvailable.value,
            isLoading = isGoogleLoading.value
        )

        Spacer(Modifier.height(16.dp))

        // Кнопка входа по email
        AuthOptionButton(
            text = "Войти по email",
            backgroundColor = Color(0xFFEA4335),
            onClick = launchEmailLogin,
            modifier = Modifier
                .widthIn(max = 420.dp)
                .fillMaxWidth(if (screenWidth > 600) 0.5f else 0.85f),
            isLoading = isEmailLoading.value
        )

        if (screenWidth > 400) {
            Spacer(Modifier.height(32.dp))
            // Finishing the activity leaves the screen without signing in. The safe cast makes
            // this a no-op if the context is not a ComponentActivity.
            TextButton(onClick = { (context as? ComponentActivity)?.finish() }) {
                Text("Без авторизации", color = Color.Gray)
            }
        }
    }
    
    // Очистка таймаутов при уничтожении компонента
    DisposableEffect(Unit) {
        onDispose {
            googleTimeoutJob.value?.cancel()
            emailTimeoutJob.value?.cancel()
        }
    }
}

@Composable
fun AuthOptionButton(
    text: String,
    backgroundColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isLoading: Boolean = false
) {
    // Tracks focus locally so the white border shows which button holds focus; it is reset by
    // onFocusChanged and not by the caller.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(12.dp)
    // Disabled and loading states share the same dark gray container and gray text, overriding
    // backgroundColor.
    val buttonColors = ButtonDefaults.buttonColors(
        containerColor = if (enabled && !isLoading) backgroundColor else Color(0xFF2C2C2C),
        contentColor = if (enabled && !isLoading) Color.White else Color.Gray
    )

    Button(
        onClick = onClick,
        modifier = modifier.height(60.dp)
            .onFocusChanged { focused = it.isFocused }
            .border(3.dp, if (focused) Color.White else Color.Transparent, shape),
        enabled = enabled && !isLoading,
        shape = shape,
        colors = buttonColors
    ) {
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
            Spacer(Modifier.width(12.dp))
            Text(
                text = "Подождите...",
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
        } else {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                Icon(Icons.Default.AccountCircle, contentDescription = null, modifier = Modifier.size(24.dp))
                Spacer(Modifier.width(12.dp))
                Text(text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * Posts the token as the form field id_token. A successful reply needs JSON with "success" true,
 * and then optionally "name", "user_id" and "avatar".
 */
private fun sendTokenToServer(token: String, context: Context) {
    val client = OkHttpClient()
    val requestBody = FormBody.Builder()
        .add("id_token", token)
        .build()

    val request = Request.Builder()
        .url("https://api.service.example/auth_lenta.php")
        .post(requestBody)
        .build()

    // enqueue runs the request off the main thread, and OkHttp calls back on a background thread;
    // that is why every toast and finish is wrapped in runOnUiThread.
    client.newCall(request).enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            Log.e("LentaAuth", "Сетевая ошибка: ${e.message}")
            (context as? ComponentActivity)?.runOnUiThread {
                Toast.makeText(context, "Ошибка соединения с сервером", Toast.LENGTH_SHORT).show()
            }
        }

        override fun onResponse(call: Call, response: Response) {
            // use closes the response body on every path, including the early return for a non-2xx
            // code.
            response.use {
                if (!response.isSuccessful) {
                    Log.e("LentaAuth", "Ошибка сервера: ${response.code}")
                    // An HTTP error status is only logged; the user gets no toast in this case.
                    return
                }
                val bodyString = response.body?.string()
                Log.d("LentaAuth", "Ответ сервера: $bodyString")

                try {
                    // A missing body becomes "{}", which has no "success" key, so it takes the
                    // failure branch with the generic toast.
                    val jsonObject = org.json.JSONObject(bodyString ?: "{}")
                    if (jsonObject.has("success") && jsonObject.getBoolean("success")) {
                        val name = jsonObject.optString("name", "Пользователь")
                        // -1 marks a missing user_id. For example, {"success":true,"name":"A"}
                        // skips the preference write but still shows the toast and finishes.
                        val userId = jsonObject.optInt("user_id", -1)
                        val avatar = jsonObject.optString("avatar", "")
                        
                        if (userId != -1) {
                            val prefs = context.getSharedPreferences("LentaPrefs", Context.MODE_PRIVATE)
                            // apply writes asynchronously, so finish can run before the values
                            // reach disk. Readers of the same SharedPreferences instance see the
                            // values at once.
                            prefs.edit().apply {
                                putInt("user_id", userId)
                                putString("user_name", name)
                                putString("user_avatar", avatar)
                                apply()
                            }
                        }

                        (context as? ComponentActivity)?.runOnUiThread {
                            Toast.makeText(context, "Вход выполнен: $name", Toast.LENGTH_SHORT).show()
                            (context as ComponentActivity).finish()
                        }
                    } else {
                        (context as? ComponentActivity)?.runOnUiThread {
                            Toast.makeText(context, "Ошибка авторизации", Toast.LENGTH_SHORT).show()
                        }
                    }
                } catch (e: Exception) {
                    // Malformed JSON, or a "success" value that is not a boolean, ends here with
                    // only a log entry and no toast.
                    Log.e("LentaAuth", "Ошибка парсинга ответа: ${e.message}")
                }
            }
        }
    })
}

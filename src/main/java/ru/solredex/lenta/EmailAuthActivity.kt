/*
 * Runs sign-in by an emailed code. The screen first collects an email address and posts it to the
 * auth server, which sends a code. It then collects a six-digit code and posts it with the email
 * to be checked. On success, the returned user id, name and avatar are written to the "LentaPrefs"
 * shared preferences, MainActivity is started and this activity finishes. EmailAuthScreen keeps
 * the form in Compose state, and its local sendCode and verifyCode launch coroutines over
 * sendEmailCodeAsync and verifyEmailCodeAsync, which run blocking OkHttp calls on Dispatchers.IO
 * and turn every outcome, including exceptions, into a returned value. EmailAuthUtils runs the
 * same steps over MutableState holders that its caller passes in.
 */
package ru.solredex.lenta

import android.os.Bundle
import androidx.activity.compose.setContent
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Sign-in with a code sent by email. */
class EmailAuthActivity : ComponentActivity() {
    /**
     * The activity holds no state of its own; everything the form needs lives inside
     * EmailAuthScreen and its remembered Compose state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { LentaTheme { EmailAuthScreen() } }
    }
}

/**
 * The step value drives a two-step form: 1 shows the email field and send button, and 2 shows the
 * code field, resend, sign-in and back controls, each wrapped in AnimatedVisibility keyed on
 * isCodeStepVisible. Because step, email, code and isCodeStepVisible are saveable, a rotation
 * during step 2 comes back to step 2 with the code field already shown and the typed digits kept.
 */
@Composable
fun EmailAuthScreen() {
    // The context is used for the leanback check, for starting activities and for finishing. The
    // `as?` casts make finish() do nothing when the context is not a ComponentActivity.
    val context = LocalContext.current
    // Coroutines launched from this scope are cancelled when EmailAuthScreen leaves the
    // composition. The state writes after a request therefore only run while the screen is still
    // composed.
    val coroutineScope = rememberCoroutineScope()

    // Состояния формы
    var email by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    // Only 1 and 2 are ever assigned, and every branch below tests `step == 1`, so any other value
    // would render the code step.
    var step by rememberSaveable { mutableIntStateOf(1) } // 1 - ввод email, 2 - ввод кода
    // The in-flight flags and the error text use remember, not rememberSaveable. They reset to
    // their defaults when the activity is recreated; the code step's flags are kept with the step.
    var isSending by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var isVerifying by remember { mutableStateOf(false) }
    // Two separate focus flags are kept because the TV switch button and the bottom back button
    // draw their borders independently. With one shared flag, focusing either button would outline
    // both.
    var isSwitchButtonFocused by remember { mutableStateOf(false) }
    var isButtonFocused by remember { mutableStateOf(false) }
    var isResendEnabled by rememberSaveable { mutableStateOf(false) }
    // Состояние для анимации шага ввода кода
    var isCodeStepVisible by rememberSaveable { mutableStateOf(false) }

    val emailFocusRequester = remember { FocusRequester() }
    val codeFocusRequester = remember { FocusRequester() }
    // The leanback system feature marks a TV device. It is read once and remembered, and it
    // switches padding, font size, focusable modifiers and focus borders.
    val isLeanback = remember { context.packageManager.hasSystemFeature("android.software.leanback") }
    val scrollState = rememberScrollState()

    // Фокус при открытии
    LaunchedEffect(Unit) {
        if (step == 1) emailFocusRequester.requestFocus()
        else codeFocusRequester.requestFocus()
    }

    // verticalScroll lets the centred form scroll when the keyboard or a small screen leaves too
    // little height. On TV the outer padding grows from 24dp to 48dp.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(if (isLeanback) 48.dp else 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = if (step == 1) "📧 Вход по email" else "🔐 Введите код",
            color = Color.White,
            fontSize = if (isLeanback) 28.sp else 24.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = if (step == 1) "Введите email для получения кода" else "Код отправлен на $email",
            color = Color.Gray,
            textAlign = TextAlign.Center
        )

        // errorMessage is set by failed validation or a failed request and cleared at the start of
        // each request. The `!!` is needed because a delegated `by` property cannot be smart-cast
        // after the null check.
        if (errorMessage != null) {
            Text(errorMessage!!, color = Color.Red, modifier = Modifier.padding(top = 8.dp))
        }

        Spacer(Modifier.height(16.dp))

        // widthIn(max = 500.dp) before fillMaxWidth makes the card fill the available width only
        // up to 500dp, so the form stays narrow on wide TV screens.
        Card(
            modifier = Modifier
                .widthIn(max = 500.dp)
                .fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF1E1E1E))
        ) {
            // Отправка кода
            fun sendCode() {
                // sendCode is declared inside the card content so it captures the delegated state,
                // and both the send button and the resend button call it. Validation only asks for
                // a non-blank value containing "@", so "a@" passes and is left to the server to
                // reject.
                if (email.isBlank() || !email.contains("@")) {
                    errorMessage = "Введите корректный email"
                    return
                }
                // Setting isSending before the launch makes the next recomposition disable the
                // button and show the spinner while the request runs.
                isSending = true
                errorMessage = null
                coroutineScope.launch {
                    // sendEmailCodeAsync catches its own exceptions and reports them in the Pair,
                    // so nothing here needs a try block.
                    val (success, error) = sendEmailCodeAsync(email)
                    // The flag is reset before branching, so the button comes back after both a
                    // success and a failure.
                    isSending = false
                    if (success) {
                        step = 2
                        isResendEnabled = true
                        // Запускает анимацию появления кода и кнопок
                        isCodeStepVisible = true

                    } else {
                        errorMessage = error ?: "Ошибка отправки"
                    }
                }
            }

            // Проверка кода
            fun verifyCode() {
                // The code field accepts only digits, so exactly 6 characters means 6 digits. The
                // sign-in button already stays disabled until then, and this check guards any
                // other caller.
                if (code.length != 6) {
                    errorMessage = "Код должен содержать 6 цифр"
                    return
                }
                isVerifying = true
                errorMessage = null
                coroutineScope.launch {
                    // The result arrives on the scope's dispatcher after the IO work, so the state
                    // writes below happen back on the composition side.
                    val result = verifyEmailCodeAsync(email, code)
                    isVerifying = false
                    if (result.success) {
                        // The user is saved before MainActivity is started. apply() updates the
                        // in-memory preferences at once and writes to disk in the background.
                        saveUser(context, result)
                        context.startActivity(Intent(context, MainActivity::class.java).apply {
                            // CLEAR_TOP removes any activities above an existing MainActivity in
                            // the task, and NEW_TASK allows the start from a non-activity context.
                            // This activity is then finished, so Back does not return to the form.
                            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                        })
                        (context as? ComponentActivity)?.finish()
                    } else {
                        errorMessage = result.error ?: "Неверный код"
                        // Clearing the code makes the user type it again, and the empty field also
                        // disables the sign-in button.
                        code = ""
                    }
                }
            }

            Column(Modifier.padding(if (isLeanback) 32.dp else 24.dp)) {

                // Step 1 shows only the email field and send button. Everything in the else branch
                // belongs to step 2.
                if (step == 1) {
                    OutlinedTextField(
                        value = email,
                        onValueChange = { email = it },
                        label = { Text("Email") },
                        singleLine = true,
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(emailFocusRequester)
                    )

                    Spacer(Modifier.height(16.dp))

                    // The button is disabled while a send is in flight, and its label is swapped
                    // for a spinner.
                    Button(
                        onClick = { sendCode() },
                        enabled = !isSending,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        if (isSending) {
                            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White)
                        } else {
                            Text("Получить код")
                        }
                    }
                } else {

                    // ✅ Поле ввода кода с анимацией (Pill + fade + scale)
                    AnimatedVisibility(
                        visible = isCodeStepVisible,
                        enter = fadeIn(tween(500)) + scaleIn(
                            initialScale = 0.95f,
                            animationSpec = tween(500)
                        )

                    ) {
                        // The length test runs on the raw input before filtering. Pasting
                        // "123-456" (7 characters) is rejected whole and leaves the old value,
                        // while typing "12a" stores "12".
                        OutlinedTextField(
                            value = code,
                            onValueChange = { if (it.length <= 6) code = it.filter { c -> c.isDigit() } },
                            label = { Text("Код из письма") },
                            singleLine = true,
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            shape = CircleShape, // ✅ Pill форма
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedBorderColor = Color(0xFF00B8D4), // цвет рамки при фокусе
                                unfocusedBorderColor = Color.Gray
                            ),
                            modifier = Modifier
                                .fillMaxWidth()
                                .focusRequester(codeFocusRequester)
                                .then(if (isLeanback) Modifier.focusable() else Modifier)
                        )
                        // Фокус на поле кода, как только оно появилось
                        LaunchedEffect(Unit) { codeFocusRequester.requestFocus() }


                    }

                    Spacer(Modifier.height(8.dp))

                    // ✅ Кнопка "Отправить еще раз" сразу под полем (анимируется вместе с полем)
                    AnimatedVisibility(
                        visible = isCodeStepVisible,
                        enter = fadeIn(animationSpec = tween(500))

                    ) {
                        // Resend goes through the same sendCode. On success, step and
                        // isCodeStepVisible are already 2 and true, so nothing re-animates and the
                        // typed code stays.
                        TextButton(
                            onClick = { sendCode() },
                            enabled = isResendEnabled,
                            modifier = Modifier.fillMaxWidth(),
                            colors = androidx.compose.material3.ButtonDefaults.textButtonColors(
                                contentColor = Color(0xFF00B8D4),
                                disabledContentColor = Color.Gray
                            )
                        ) {
                            Text("Отправить еще раз", fontSize = 14.sp)
                        }
                    }

                    Spacer(Modifier.height(16.dp))

// ✅ Кнопка "Войти" + ссылка "Назад" (анимируются разом с кодом)
// ✅ Кнопка появляется через fadeIn при смене шага
                    AnimatedVisibility(
                        visible = isCodeStepVisible,
                        enter = fadeIn(animationSpec = tween(500))

                    ) {
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // The button needs both no check in flight and exactly six characters,
                            // so an empty or partial code cannot be submitted.
                            Button(
                                onClick = { verifyCode() },
                                enabled = !isVerifying && code.length == 6, // ✅ кнопка активна только при 6 цифрах
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .then(if (isLeanback) Modifier.focusable() else Modifier)
                            )  {
                                if (isVerifying) {
                                    CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White)
                                } else {
                                    Text("Войти")
                                }
                            }

                            // Back resets step, code and isCodeStepVisible but keeps the email, so
                            // the email field comes back filled in. It is disabled while a code
                            // check runs, so the user cannot leave step 2 mid-check.
                            Spacer(Modifier.height(8.dp))

                            // ✅ Ссылка "Назад" — без дополнительной AnimatedVisibility
                            TextButton(
                                onClick = { step = 1; code = ""; isCodeStepVisible = false; },
                                enabled = !isVerifying,
                                colors = androidx.compose.material3.ButtonDefaults.textButtonColors(
                                    contentColor = Color(0xFF00B8D4),
                                    disabledContentColor = Color.Gray
                                )
                            ) {
                                Text("← Назад", fontSize = 14.sp)
                            }
                        }
                    }

                }

                Spacer(Modifier.height(12.dp))

                // This footer sits below both steps and shows in either one.
                Text(
                    text = "🔒 Мы не сохраняем пароль. Код действителен в течение 10 минут.",
                    color = Color.Gray,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center
                )

                // The switch button is composed only on leanback devices. It opens TvAuthActivity
                // and finishes this activity.
                if(isLeanback) {
                    Spacer(Modifier.height(16.dp))
                    TextButton(
                        onClick = {
                            if(isLeanback) {
                                context.startActivity(Intent(context, TvAuthActivity::class.java))
                            } else {
                                context.startActivity(Intent(context, PhoneAuthActivity::class.java))
                            }
                            (context as? ComponentActivity)?.finish()
                        },
                        modifier = Modifier
                            .onFocusChanged { isSwitchButtonFocused = it.isFocused }
                            .border(
                                width = if (isLeanback && isSwitchButtonFocused) 3.dp else 0.dp,
                                color = if (isLeanback && isSwitchButtonFocused) Color.White else Color.Transparent,
                                shape = RoundedCornerShape(12.dp)
                            ),
                        colors = androidx.compose.material3.ButtonDefaults.textButtonColors(
                            contentColor = Color.White
                        )
                    ) {
                        Text(
                            if(isLeanback) "📱 Вход по номеру телефона (SMS‑код)" else "📺 Вход по коду Яндекс-АТВ" +
                                    "",
                            fontSize = 14.sp
                        )
                    }
                }
            }
        }

        // The bottom button's border is 0dp and transparent unless the device is a TV and the
        // button has focus, which gives D-pad users a visible focus mark. Elsewhere, focus changes
        // still update isButtonFocused but change nothing on screen.
        Spacer(Modifier.height(16.dp))

        // Модификатор фокуса с рамкой для TV
        val buttonModifier = Modifier
            .onFocusChanged { isButtonFocused = it.isFocused }
            .border(
                width = if (isLeanback && isButtonFocused) 3.dp else 0.dp,
                color = if (isLeanback && isButtonFocused) Color.White else Color.Transparent,
                shape = RoundedCornerShape(8.dp)
            )

        // Finishing only this activity returns to whatever screen started it, with nothing saved.
        TextButton(
            onClick = { (context as? ComponentActivity)?.finish() },
            modifier = buttonModifier
        ) {
            Text(
                "← Вернуться к другим способам входа",
                color = Color.Gray
            )
        }
    }
}

// ✅ Вспомогательная функция отправки кода (корутина)
private suspend fun sendEmailCodeAsync(email: String): Pair<Boolean, String?> = withContext(Dispatchers.IO) {
    // The call runs on Dispatchers.IO because execute() blocks. The HTTP status is not checked;
    // only a JSON body with "success": true counts as success. For example, {"success":false}
    // gives (false, "Ошибка сервера") from the default, and a body that is not JSON makes
    // JSONObject throw, which is reported through the catch below.
    val client = OkHttpClient()
    val json = JSONObject().apply { put("email", email) }
    val mediaType = "application/json; charset=utf-8".toMediaType()
    val request = Request.Builder()
        .url("https://auth.example/email_auth_lenta.php?action=send_code")
        .post(json.toString().toRequestBody(mediaType))
        .build()

    try {
        val response = client.newCall(request).execute()
        // A missing body is parsed as "{}", where optBoolean returns false, so it falls into the
        // failure branch with the default error text.
        val body = JSONObject(response.body?.string() ?: "{}")
        if (body.optBoolean("success")) return@withContext Pair(true, null)
        else return@withContext Pair(false, body.optString("error", "Ошибка сервера"))
    } catch (e: Exception) {
        // Any exception, from the network or from parsing, becomes a failure Pair that carries the
        // exception message, so callers never see the exception itself.
        return@withContext Pair(false, "Ошибка сети: ${e.message}")
    }
}


// ✅ Вспомогательная функция проверки кода (корутина)
private suspend fun verifyEmailCodeAsync(email: String, code: String): AuthResponse = withContext(Dispatchers.IO) {
    // This follows the same request pattern as sendEmailCodeAsync. On success, optInt returns 0
    // when "user_id" is absent and optString returns "" for a missing name or avatar, so a
    // successful result can carry userId 0 rather than the -1 default.
    val client = OkHttpClient()
    val json = JSONObject().apply {
        put("email", email)
        put("code", code)
    }
    val mediaType = "application/json; charset=utf-8".toMediaType()
    val request = Request.Builder()
        .url("https://auth.example/email_auth_lenta.php?action=verify_code")
        .post(json.toString().toRequestBody(mediaType))
        .build()

    try {
        val response = client.newCall(request).execute()
        val body = JSONObject(response.body?.string() ?: "{}")

        if (body.optBoolean("success")) {
            // Возвращаем userId, name и avatar
            return@withContext AuthResponse(
                success = true,
                userId = body.optInt("user_id"),
                name = body.optString("name"),
                avatar = body.optString("avatar")
            )
        } else {
            // The failure result leaves userId, name and avatar at the AuthResponse defaults of -1
            // and empty strings.
            return@withContext AuthResponse(
                success = false,
                error = body.optString("error", "Неверный код")
            )
        }
    } catch (e: Exception) {
        // Unlike the send path, the exception message is dropped here, and every exception maps to
        // the same fixed error text.
        return@withContext AuthResponse(
            success = false,
            error = "Ошибка сети"
        )
    }
}

// Сохранение данных пользователя
private fun saveUser(context: Context, res: AuthResponse) {
    // The outer apply is Kotlin's scope function with the Editor as `this`, so the inner apply()
    // is the Editor's own asynchronous commit. The values go to the keys user_id, user_name and
    // user_avatar in the private "LentaPrefs" file.
    context.getSharedPreferences("LentaPrefs", Context.MODE_PRIVATE).edit().apply {
        putInt("user_id", res.userId)        // ✅ числовой ID
        putString("user_name", res.name)
        putString("user_avatar", res.avatar)
        apply()
    }
}

/** The auth server's answer to a code check; userId is -1 and error is set when it failed. */
data class AuthResponse(
    val success: Boolean,
    val userId: Int = -1,
    val name: String = "",
    val avatar: String = "",
    val error: String? = null
)

/**
 * The email-code steps of EmailAuthColumnContent, over the same requests as EmailAuthScreen and
 * with the same results.
 */
object EmailAuthUtils {
    /** Sends the code; on success goes to step 2 and focuses the code field. */
    suspend fun sendCode(
        emailState: MutableState<String>,
        isLoadingState: MutableState<Boolean>,
        errorMessageState: MutableState<String?>,
        stepState: MutableIntState,
        codeFocusRequester: FocusRequester
    ) {
        // requestCode validates, posts and updates the loading and error states. The step changes
        // only when it returns true, and a failed send leaves the caller on step 1.
        if (requestCode(emailState, isLoadingState, errorMessageState)) {
            stepState.intValue = 2
            // The function suspends until the next frame so the recomposition triggered by step 2
            // attaches the code field to codeFocusRequester. Calling requestFocus on a requester
            // that is not attached throws in Compose.
            withFrameNanos { } // the code field appears in this frame
            codeFocusRequester.requestFocus()
        }
    }

    /** A good code saves the user and opens the feed; a wrong one shows the error and clears the field. */
    suspend fun verifyCode(
        emailState: MutableState<String>,
        verificationCodeState: MutableState<String>,
        isLoadingState: MutableState<Boolean>,
        errorMessageState: MutableState<String?>,
        context: Context
    ) {
        // verifyCode mirrors the screen's own verifyCode step by step, but it runs in the caller's
        // coroutine and reads and writes the passed-in state holders instead of local state.
        if (verificationCodeState.value.length != 6) {
            errorMessageState.value = "Код должен содержать 6 цифр"
            return
        }
        isLoadingState.value = true
        errorMessageState.value = null
        val result = verifyEmailCodeAsync(emailState.value, verificationCodeState.value)
        isLoadingState.value = false
        if (result.success) {
            // Finishing takes effect only when the passed context is a ComponentActivity.
            // Otherwise MainActivity starts and the caller's screen stays.
            saveUser(context, result)
            context.startActivity(Intent(context, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            })
            (context as? ComponentActivity)?.finish()
        } else {
            errorMessageState.value = result.error ?: "Неверный код"
            verificationCodeState.value = ""
        }
    }

    /** Sends the code again to the same address. */
    suspend fun resendCode(
        emailState: MutableState<String>,
        isLoadingState: MutableState<Boolean>,
        errorMessageState: MutableState<String?>,
        context: Context
    ) {
        // resendCode keeps the current step and shows a short toast only on success. A failure is
        // reported through errorMessageState instead.
        if (requestCode(emailState, isLoadingState, errorMessageState)) {
            Toast.makeText(context, "Код отправлен повторно", Toast.LENGTH_SHORT).show()
        }
    }

    private suspend fun requestCode(
        emailState: MutableState<String>,
        isLoadingState: MutableState<Boolean>,
        errorMessageState: MutableState<String?>
    ): Boolean {
        // requestCode is shared by sendCode and resendCode. An address such as "user" fails
        // validation and returns false with no request sent, while a valid one keeps
        // isLoadingState true for the whole request and returns the server's success flag.
        val email = emailState.value
        if (email.isBlank() || !email.contains("@")) {
            errorMessageState.value = "Введите корректный email"
            return false
        }
        isLoadingState.value = true
        errorMessageState.value = null
        val (success, error) = sendEmailCodeAsync(email)
        isLoadingState.value = false
        if (!success) errorMessageState.value = error ?: "Ошибка отправки"
        return success
    }
}

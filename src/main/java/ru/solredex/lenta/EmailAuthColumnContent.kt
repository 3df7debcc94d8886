/*
 * A two-step email sign-in form in Compose, hosted by an activity: when the step value is 1 it
 * takes an email and sends a code, and for any other value it takes a six-character code and
 * offers verify, change-email and resend actions. The class keeps no state of its own; every value
 * it shows or changes lives in MutableState holders passed to its constructor, so the host decides
 * their lifetime and can read them too, as TvAuthActivity does with the error message. Clicks
 * launch coroutines on the given scope that pass these holders to EmailAuthUtils, and because
 * Content reads the same holders, any change made there recomposes the form. On TV, each button
 * records its focus in its own flag and draws a white border while focused.
 */
package ru.solredex.lenta

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import android.content.pm.PackageManager
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import android.content.Context
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Содержимое карточки входа по email: шаг ввода email (step == 1) и шаг ввода кода.
 */
class EmailAuthColumnContent(
    private val emailFocusRequester: FocusRequester,
    private val emailState: MutableState<String>,
    private val isTv: Boolean,
    private val scope: CoroutineScope,
    private val stepState: MutableIntState,
    private val codeFocusRequester: FocusRequester,
    private val verificationCodeState: MutableState<String>,
    private val context: Context,
    private val isLoadingState: MutableState<Boolean>,
    private val errorMessageState: MutableState<String?>,
    private val isSendButtonFocusedState: MutableState<Boolean>,
    private val isVerifyButtonFocusedState: MutableState<Boolean>,
    private val isChangeEmailFocusedState: MutableState<Boolean>,
    private val isResendButtonFocusedState: MutableState<Boolean>,
) {

    /**
     * Recomposes whenever a state it reads changes, such as the step, loading flag, text fields or
     * a focus flag, so the shown step and enabled buttons always follow the shared holders.
     */
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Only exactly 1 selects the email step; any other value, for example 0 or 2, falls
            // through to the code step.
            if (stepState.intValue == 1) {
                // Each edit also clears the error, so a stale message goes away as soon as the
                // user types; the field is disabled while loading, so the email cannot change
                // during a request.
                OutlinedTextField(
                    value = emailState.value,
                    onValueChange = {
                        emailState.value = it
                        errorMessageState.value = null
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(emailFocusRequester),
                    enabled = !isLoadingState.value,
                    label = { Text("Email") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = Color(0xFFEA4335),
                        unfocusedBorderColor = Color.Gray
                    )
                )
                
                // Fixed gap between the email field and the send button.
                Spacer(modifier = Modifier.height(16.dp))
                
                // Enabled only when idle and the text contains "@". This is a loose check: "a@"
                // passes, so the real validation is left to the server.
                Button(
                    onClick = {
                        scope.launch {
                            // The state holders themselves are passed rather than their values, so
                            // sendCode can set the loading, error and step values and use
                            // codeFocusRequester for the next step; the coroutine runs in the
                            // scope the host supplies and ends with it.
                            EmailAuthUtils.sendCode(
                                emailState = emailState,
                                isLoadingState = isLoadingState,
                                errorMessageState = errorMessageState,
                                stepState = stepState,
                                codeFocusRequester = codeFocusRequester
                            )
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .onFocusChanged { focusState -> isSendButtonFocusedState.value = focusState.isFocused }
                        .border(
                            width = if (isTv && isSendButtonFocusedState.value) 3.dp else 0.dp,
                            color = if (isTv && isSendButtonFocusedState.value) Color.White else Color.Transparent,
                            shape = RoundedCornerShape(12.dp)
                        ),
                    enabled = !isLoadingState.value && emailState.value.contains("@"),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFEA4335)
                    )
                ) {
                    // While loading, a spinner replaces the label; the button is also disabled
                    // then, so a second send cannot start from it.
                    if (isLoadingState.value) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            color = Color.White
                        )
                    } else {
                        Text("Отправить код")
                    }
                }
            } else {
                // take(6) cuts longer input, so pasting "1234567" leaves "123456"; editing clears
                // the error just as on the email step.
                OutlinedTextField(
                    value = verificationCodeState.value,
                    onValueChange = {
                        verificationCodeState.value = it.take(6)
                        errorMessageState.value = null
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(codeFocusRequester),
                    enabled = !isLoadingState.value,
                    label = { Text("Код") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )
                
                // Fixed gap between the code field and the sign-in button.
                Spacer(modifier = Modifier.height(16.dp))
                
                // Enabled only at exactly six characters; since the field keeps at most six, this
                // means a complete code. Unlike the send button, its label stays while loading and
                // only the enabled state changes.
                Button(
                    onClick = {
                        scope.launch {
                            // Gets the email and code holders plus context, but not stepState or
                            // any focus requester, so this call cannot switch steps through its
                            // parameters.
                            EmailAuthUtils.verifyCode(
                                emailState = emailState,
                                verificationCodeState = verificationCodeState,
                                isLoadingState = isLoadingState,
                                errorMessageState = errorMessageState,
                                context = context
                            )
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .onFocusChanged { focusState -> isVerifyButtonFocusedState.value = focusState.isFocused }
                        .border(
                            width = if (isTv && isVerifyButtonFocusedState.value) 3.dp else 0.dp,
                            color = if (isTv && isVerifyButtonFocusedState.value) Color.White else Color.Transparent,
                            shape = RoundedCornerShape(12.dp)
                        ),
                    enabled = !isLoadingState.value && verificationCodeState.value.length == 6,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFEA4335)
                    )
                ) {
                    // Static label; no spinner is shown here during verification.
                    Text("Войти")
                }
                
                // Smaller gap before the row of secondary actions.
                Spacer(modifier = Modifier.height(12.dp))
                
                // Both actions take weight 1f, so they split the width equally with 12dp between
                // them.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Returns to step 1 and clears the code and error but keeps the email for
                    // editing. withFrameNanos waits one frame so the recomposed email field is
                    // attached to emailFocusRequester before requestFocus runs; asked at once, the
                    // field would not be in the layout yet.
                    TextButton(
                        onClick = {
                            stepState.intValue = 1
                            verificationCodeState.value = ""
                            errorMessageState.value = null
                            scope.launch { withFrameNanos { }; emailFocusRequester.requestFocus() }
                        },
                        modifier = Modifier
                            .weight(1f)
                            .onFocusChanged { focusState -> isChangeEmailFocusedState.value = focusState.isFocused }
                            .border(
                                width = if (isTv && isChangeEmailFocusedState.value) 3.dp else 0.dp,
                                color = if (isTv && isChangeEmailFocusedState.value) Color.White else Color.Transparent,
                                shape = RoundedCornerShape(8.dp)
                            ),
                        enabled = !isLoadingState.value
                    ) {
                        // Label for going back to the email step.
                        Text("Изменить email")
                    }
                    
                    // Resend stays on the code step and leaves any code already typed in place.
                    TextButton(
                        onClick = {
                            scope.launch {
                                // Given the email and context only, without stepState or
                                // verificationCodeState, so the step and the typed code are not
                                // passed in for it to change.
                                EmailAuthUtils.resendCode(
                                    emailState = emailState,
                                    isLoadingState = isLoadingState,
                                    errorMessageState = errorMessageState,
                                    context = context
                                )
                            }
                        },
                        modifier = Modifier
                            .weight(1f)
                            .onFocusChanged { focusState -> isResendButtonFocusedState.value = focusState.isFocused }
                            .border(
                                width = if (isTv && isResendButtonFocusedState.value) 3.dp else 0.dp,
                                color = if (isTv && isResendButtonFocusedState.value) Color.White else Color.Transparent,
                                shape = RoundedCornerShape(8.dp)
                            ),
                        enabled = !isLoadingState.value
                    ) {
                        // Label for requesting a new code.
                        Text("Отправить новый код")
                    }
                }
            }
        }
    }
}

/** Email-code sign-in through EmailAuthColumnContent; isTv comes from the leanback feature. */
open class TvAuthActivity : ComponentActivity() {
    /**
     * Builds the whole screen in setContent; no views or layouts are inflated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Checked once per activity creation; the result is captured by the remembered content, so
        // it does not change for that composition.
        val isTv = packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        setContent {
            LentaTheme {
                // Coroutines from the content's buttons run in this scope, which is cancelled when
                // this composition leaves.
                val scope = rememberCoroutineScope()
                // Created separately from the other holders so this activity can read it and show
                // the message; the rest are created inside the constructor call and only the
                // content sees them.
                val errorMessageState = remember { mutableStateOf<String?>(null) }
                // remember with no keys builds the content and its holders once per composition,
                // so recompositions keep the typed email, code and step; they are not saved across
                // activity recreation.
                val content = remember {
                    // Arguments are positional and must follow the constructor order:
                    // mutableIntStateOf(1) starts on the email step, and the last four false flags
                    // are the send, verify, change-email and resend focus flags in that order.
                    EmailAuthColumnContent(
                        FocusRequester(), mutableStateOf(""), isTv, scope, mutableIntStateOf(1),
                        FocusRequester(), mutableStateOf(""), this, mutableStateOf(false),
                        errorMessageState, mutableStateOf(false), mutableStateOf(false),
                        mutableStateOf(false), mutableStateOf(false)
                    )
                }
                // Stacks the optional error text above the form, so a message pushes the form down
                // instead of overlapping it.
                Column {
                    // The content only sets the error; it is shown here, above the steps.
                    errorMessageState.value?.let { Text(it, color = Color.Red, modifier = Modifier.padding(start = 24.dp, top = 24.dp)) }
                    // Draws whichever step the shared step value currently selects.
                    content.Content()
                }
            }
        }
    }
}

/** The same screen; the switch button names it for a device without leanback. */
class PhoneAuthActivity : TvAuthActivity()

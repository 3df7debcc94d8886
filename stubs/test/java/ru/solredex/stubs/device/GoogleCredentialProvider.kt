// Stand-in for the device's Google credential provider (Google Play services' sign-in, which no one can have
// here): an androidx.credentials CredentialProvider that DeviceSetup.registerCredentialProvider registers the way
// credentials 1.3.0 finds a pre-Android-14 provider (a service meta-data entry
// "androidx.credentials.CREDENTIAL_PROVIDER_KEY" in the app's package, read through the package manager).
// It answers a request holding a GetGoogleIdOption with a GoogleIdTokenCredential, built with googleid's own
// builder, for `account`: the id token is an unsigned JWT (see GoogleAccount.idToken).
package ru.solredex.stubs.device

import android.content.Context
import android.net.Uri
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor

class GoogleCredentialProvider(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {

    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.filterIsInstance<GetGoogleIdOption>().firstOrNull()
        val signedIn = account
        executor.execute {
            if (option == null || signedIn == null) {
                callback.onError(NoCredentialException("No credentials available"))
            } else {
                val credential = GoogleIdTokenCredential.Builder()
                    .setId(signedIn.email)
                    .setIdToken(signedIn.idToken(audience = option.serverClientId))
                    .setDisplayName(signedIn.name)
                    .setProfilePictureUri(Uri.parse(signedIn.picture))
                    .build()
                callback.onResult(GetCredentialResponse(credential))
            }
        }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        executor.execute { callback.onError(CreateCredentialUnsupportedException("Google accounts are not created here")) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        executor.execute { callback.onResult(null) }
    }

    companion object {
        /** The device's signed-in Google account; null: none, so sign-in fails with "No credentials available". */
        @Volatile var account: GoogleAccount? = null
    }
}

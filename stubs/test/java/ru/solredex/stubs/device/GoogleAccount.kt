// The Google account on the stand-in device (see GoogleCredentialProvider) and its id token.
package ru.solredex.stubs.device

import java.util.Base64
import org.json.JSONObject

data class GoogleAccount(val sub: String, val email: String, val name: String, val picture: String) {

    /**
     * An unsigned JWT "header.payload.signature": header {"alg":"none","typ":"JWT"}; payload JSON with iss, aud
     * (the app's server client id), sub, email, email_verified, name, picture, iat, exp; each part base64url
     * without padding; the signature part is base64url("unsigned") and nobody checks it.
     */
    fun idToken(audience: String): String {
        val now = System.currentTimeMillis() / 1000
        val header = JSONObject().put("alg", "none").put("typ", "JWT")
        val payload = JSONObject()
            .put("iss", "https://accounts.google.com").put("aud", audience)
            .put("sub", sub).put("email", email).put("email_verified", true)
            .put("name", name).put("picture", picture)
            .put("iat", now).put("exp", now + 3600)
        return listOf(header.toString(), payload.toString(), "unsigned")
            .joinToString(".") { Base64.getUrlEncoder().withoutPadding().encodeToString(it.toByteArray()) }
    }

    companion object {
        /** The test account; its picture is served by VideoPageStub (host media.videohub.example). */
        val TEST = GoogleAccount(
            sub = "104857600000000000042",
            email = "anna.testova@gmail.com",
            name = "Анна Тестова",
            picture = "https://media.videohub.example/avatars/anna.png",
        )
    }
}

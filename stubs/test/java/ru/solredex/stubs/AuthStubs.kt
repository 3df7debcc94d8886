// Stub: stands in for the two auth servers: https://api.service.example/auth_lenta.php (Google sign-in: reads the
// account from the posted id_token, an unsigned JWT) and https://auth.example/email_auth_lenta.php (email code:
// send_code makes a random 6-digit code, kept in StubServers.emailCodes; verify_code checks it).
// A user is one email: the same email gets the same user_id on both servers.
package ru.solredex.stubs

import com.sun.net.httpserver.HttpExchange
import org.json.JSONObject
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

object AuthStubs {
    const val GOOGLE_HOST = "api.service.example"
    const val EMAIL_HOST = "auth.example"

    /** Users seen, by lower-case email: name and avatar. */
    private val users = ConcurrentHashMap<String, Pair<String, String>>()

    fun mount() {
        StubServers.handle(GOOGLE_HOST) { ex -> google(ex) }
        StubServers.handle(EMAIL_HOST) { ex -> email(ex) }
    }

    fun userId(email: String): Int = 100000 + Math.floorMod(email.lowercase().hashCode(), 900000)

    private fun google(ex: HttpExchange) {
        if (ex.requestMethod != "POST" || ex.requestURI.path != "/auth_lenta.php") return respondJson(ex, 404, failure("Not found"))
        val token = String(ex.requestBody.readBytes()).split('&').map { it.split('=', limit = 2) }
            .firstOrNull { it[0] == "id_token" }?.getOrNull(1)?.let { URLDecoder.decode(it, "UTF-8") }
        val account = token?.split('.')?.takeIf { it.size == 3 }?.let {
            runCatching { JSONObject(String(Base64.getUrlDecoder().decode(it[1].trimEnd('=')))) }.getOrNull()
        }
        val email = account?.optString("email").orEmpty()
        if (email.isEmpty() || account?.optString("sub").isNullOrEmpty()) return respondJson(ex, 200, failure("Недействительный токен"))
        users[email.lowercase()] = account!!.optString("name", email.substringBefore('@')) to account.optString("picture", "")
        respondJson(ex, 200, user(email))
    }

    private fun email(ex: HttpExchange) {
        val action = queryParams("?" + (ex.requestURI.rawQuery ?: ""))["action"]
        val body = runCatching { JSONObject(String(ex.requestBody.readBytes())) }.getOrElse { JSONObject() }
        val email = body.optString("email").trim()
        when {
            ex.requestMethod != "POST" || ex.requestURI.path != "/email_auth_lenta.php" -> respondJson(ex, 404, failure("Not found"))
            !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email) -> respondJson(ex, 200, failure("Некорректный email"))
            action == "send_code" -> {
                StubServers.emailCodes[email.lowercase()] = (100000 + java.security.SecureRandom().nextInt(900000)).toString()
                respondJson(ex, 200, JSONObject().put("success", true).put("message", "Код отправлен на $email"))
            }
            action == "verify_code" -> {
                val expected = StubServers.emailCodes[email.lowercase()]
                when {
                    expected == null -> respondJson(ex, 200, failure("Код не запрошен"))
                    body.optString("code") != expected -> respondJson(ex, 200, failure("Неверный код"))
                    else -> {
                        StubServers.emailCodes.remove(email.lowercase())
                        respondJson(ex, 200, user(email))
                    }
                }
            }
            else -> respondJson(ex, 400, failure("Неизвестное действие"))
        }
    }

    private fun user(email: String): JSONObject {
        val (name, avatar) = users.getOrPut(email.lowercase()) { email.substringBefore('@') to "" }
        return JSONObject().put("success", true).put("user_id", userId(email)).put("name", name).put("avatar", avatar)
    }

    private fun failure(error: String) = JSONObject().put("success", false).put("error", error).put("message", error)
}

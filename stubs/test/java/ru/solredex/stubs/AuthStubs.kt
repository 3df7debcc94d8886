// Stub: stands in for the auth servers api.service.example (Google token) and auth.example (email code).
package ru.solredex.stubs

object AuthStubs {
    fun mount() {}
}

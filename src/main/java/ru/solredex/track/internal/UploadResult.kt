/*
 * Outcomes of a single batch upload, which the worker maps to deleting the events or retrying
 * them.
 */
package ru.solredex.track.internal

internal sealed class UploadResult {
    data class Success(val received: Int) : UploadResult()
    data class ClientError(val code: Int, val body: String) : UploadResult()
    data class ServerError(val code: Int, val body: String) : UploadResult()
    data class NetworkError(val cause: Throwable) : UploadResult()
}

/*
 * Progress listener whose message updates forward only the percent, with zero byte counts.
 */
package ru.solredex.lenta

abstract class PythonCallback {
    open fun onProgress(percent: Int, downloaded: Long, total: Long) {}

    open fun onProgressMessage(message: String, percent: Int) {
        onProgress(percent, 0L, 0L)
    }
}

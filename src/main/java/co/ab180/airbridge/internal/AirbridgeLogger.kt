/*
 * Writes debug, warning and error messages to the Android log, all under one fixed tag.
 */
package co.ab180.airbridge.internal

import android.util.Log

object AirbridgeLogger {
    private const val TAG = "EventQueue"

    fun debug(message: String) {
        Log.d(TAG, message)
    }

    fun warn(throwable: Throwable) {
        Log.w(TAG, throwable)
    }

    fun error(throwable: Throwable, message: String) {
        Log.e(TAG, message, throwable)
    }
}

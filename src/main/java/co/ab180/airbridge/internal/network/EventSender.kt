/*
 * Sends one event per call over a new HttpURLConnection and turns any status outside 2xx into an
 * HttpStatusException.
 */
package co.ab180.airbridge.internal.network

import co.ab180.airbridge.internal.exception.HttpStatusException
import co.ab180.airbridge.internal.network.body.EventBody
import com.google.gson.Gson
import java.net.HttpURLConnection
import java.net.URL

/**
 * Posts events as JSON to [eventUrl], followed by the event type code in the path.
 */
class EventSender(private val eventUrl: String) {
    fun send(type: Int, event: EventBody) {
        // The type code is added as the last path segment, so an eventUrl ending in /events with
        // type 1 posts to /events/1.
        val connection = URL("$eventUrl/$type").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(Gson().toJson(event).toByteArray()) }

            // Reading responseCode sends the request and waits for the reply, so connection
            // failures surface here as IOException rather than HttpStatusException.
            val statusCode = connection.responseCode
            if (statusCode !in 200..299) {
                throw HttpStatusException(statusCode, "HTTP $statusCode ${connection.responseMessage}")
            }
        } finally {
            // Runs on success and on every failure, so each call releases its connection.
            connection.disconnect()
        }
    }
}

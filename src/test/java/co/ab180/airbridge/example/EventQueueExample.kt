/*
 * Runs the queue from end to end under Robolectric, with a MockWebServer as the event server, and
 * prints every request that server receives. It saves four events from one device: two in the
 * purchase category, one in sign_up, and an OPEN event with no deep link result.
 */
package co.ab180.airbridge.example

import co.ab180.airbridge.internal.startEventQueue
import co.ab180.airbridge.internal.network.body.EventBody
import co.ab180.airbridge.internal.network.model.EventType
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * Does an app's part under Robolectric: MockWebServer stands in for the event server.
 */
@RunWith(RobolectricTestRunner::class)
class EventQueueExample {
    @Test
    fun run() = runBlocking {
        // Sends Robolectric's log output, including the queue's EventQueue-tagged lines, to the
        // console.
        ShadowLog.stream = System.out
        val server = MockWebServer()
        // Queues one empty 200 reply for each of the four expected requests.
        repeat(4) { server.enqueue(MockResponse()) }
        server.start()

        // With this base, UNDEFINED events arrive at /events/0 and OPEN at /events/1.
        val queue = startEventQueue(RuntimeEnvironment.getApplication(), server.url("/events").toString())
        val device = EventBody.Device("example-device")
        fun goal(category: String) = EventBody.DeepLinkResult(EventBody.Goal(category))
        val events = listOf(
            EventType.UNDEFINED to goal("purchase"),
            EventType.UNDEFINED to goal("purchase"),
            EventType.UNDEFINED to goal("sign_up"),
            EventType.OPEN to null
        )
        events.forEachIndexed { index, (type, deepLinkResult) ->
            val createdAt = System.currentTimeMillis() + index
            queue.saveEvent(type, EventBody(UUID.randomUUID().toString(), createdAt, device, deepLinkResult))
        }

        // Each takeRequest waits up to ten seconds, and !! ends the run if a request never
        // arrives.
        val requests = List(events.size) { server.takeRequest(10, TimeUnit.SECONDS)!! }
        // Gives the queue a moment to finish handling the last reply before the server and Koin
        // are stopped.
        Thread.sleep(200)
        requests.forEach { println("${it.method} ${it.path} ${it.body.readUtf8()}") }

        server.shutdown()
        // Clears the global Koin context so that another startEventQueue can run in the same
        // process.
        stopKoin()
    }
}

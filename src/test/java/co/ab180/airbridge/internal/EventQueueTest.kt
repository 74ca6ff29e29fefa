/*
 * Checks the queue against a MockWebServer under Robolectric: sending once started, ordering by
 * createdAt, first-in-category marking per device, dropping events after client errors, and
 * retrying after failures and network changes. Each test gets a new server on a free port and a
 * new Koin graph. Database checks go through the same DatabaseHelper single that the queue writes
 * with. Unless a test enqueues a reply, every request gets an empty 200.
 */
package co.ab180.airbridge.internal

import android.database.DatabaseUtils
import android.net.ConnectivityManager
import co.ab180.airbridge.internal.network.body.EventBody
import co.ab180.airbridge.internal.network.model.EventType
import co.ab180.airbridge.internal.storage.database.DatabaseHelper
import com.google.gson.Gson
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCloseGuard
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class EventQueueTest {
    /**
     * This is a var because the retry test swaps in a new server on the same port.
     */
    private var server = MockWebServer()
    private lateinit var queue: EventQueueService

    @Before
    fun setUp() {
        server.dispatcher = okByDefault()
        // A port given to MockWebServer is opened for reuse, so a test can start a server on it again
        server.start(ServerSocket(0).use { it.localPort })
        queue = startEventQueue(RuntimeEnvironment.getApplication(), server.url("/events").toString())
    }

    @After
    fun tearDown() {
        server.shutdown()
        // Without this, the next setUp's startKoin would fail on the context left over from this
        // test.
        stopKoin()
    }

    @Test
    fun startedQueueSendsSavedEventAndUnstartedQueueStoresNone() = runBlocking {
        // This EventQueue was never started, and the test expects its save to leave the event
        // table empty.
        EventQueue().saveEvent(EventType.OPEN, event("unstarted", 1000))
        assertEquals(0L, rows("event"))

        queue.saveEvent(EventType.OPEN, event("started", 2000))
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        // OPEN has code 1, hence this path.
        assertEquals("/events/1", request.path)
        assertEquals("started", parse(request.body.readUtf8()).uuid)
    }

    @Test
    fun flushSendsQueuedEventsOldestFirstWithSentAtAndDeletesThem() = runBlocking {
        // A flush that finds the queue empty leaves no cursor open. rows() opens the database
        // first, so that only what the flush opens is counted.
        assertEquals(0L, rows("event"))
        // Counts CloseGuard reports before the flush; an unchanged count afterwards means the
        // flush left nothing open.
        val openBefore = ShadowCloseGuard.getErrors().size
        (queue as EventQueue).flushQueue()
        assertEquals(openBefore, ShadowCloseGuard.getErrors().size)

        // The first answer is held back so that the next two events queue up behind it
        server.enqueue(MockResponse().setHeadersDelay(500, TimeUnit.MILLISECONDS))
        queue.saveEvent(EventType.OPEN, event("first", 3000))
        // Waiting for the first request makes sure the next two saves happen while its reply is
        // still held back.
        server.takeRequest(5, TimeUnit.SECONDS)!!
        queue.saveEvent(EventType.OPEN, event("newer", 2000))
        // older is saved after newer but has the smaller createdAt, so expecting it first shows
        // that sending follows createdAt, not save order.
        queue.saveEvent(EventType.OPEN, event("older", 1000))

        val sent = List(2) { nextSent() }
        assertEquals(listOf("older", "newer"), sent.map { it.uuid })
        // The saved events had no sentAt, so a value here must have been filled in before sending.
        sent.forEach { assertNotNull(it.sentAt) }
        // Successful sends are expected to remove their rows, so the table drains to zero.
        waitUntil { rows("event") == 0L }
    }

    @Test
    fun firstEventOfCategoryPerDeviceIsMarkedAndRecordsCounted() = runBlocking {
        queue.saveEvent(EventType.UNDEFINED, event("a1", 1000, "a"))
        queue.saveEvent(EventType.UNDEFINED, event("a2", 2000, "a"))
        queue.saveEvent(EventType.UNDEFINED, event("b1", 3000, "b"))
        // Category a on a different device is expected to count as a new first.
        queue.saveEvent(EventType.UNDEFINED, event("a3", 4000, "a", "other device"))

        val marks = List(4) { nextSent().deepLinkResult?.isFirstInCategory }
        // a1, b1 and a3 are each the first for their category and device; a2 repeats a1's pair.
        assertEquals(listOf(true, false, true, true), marks)
        // An event is recorded after its row is deleted, so the wait is for the last record
        waitUntil { rows("category_record") == 3L }
        // Sorted by category and then device, the records are (a, device) 2, (a, other device) 1
        // and (b, device) 1.
        val counts = database().rawQuery("SELECT count FROM category_record ORDER BY category_id, device_uuid", null)
            .use { generateSequence { if (it.moveToNext()) it.getInt(0) else null }.toList() }
        assertEquals(listOf(2, 1, 1), counts)
    }

    @Test
    fun clientErrorDropsEvent() = runBlocking {
        // A 400 is a client error; the test expects the event to be removed instead of retried.
        server.enqueue(MockResponse().setResponseCode(400))
        queue.saveEvent(EventType.OPEN, event("rejected", 1000))

        server.takeRequest(5, TimeUnit.SECONDS)!!
        // The row is expected to disappear even though the send failed.
        waitUntil { rows("event") == 0L }
    }

    @Test
    fun failedSendsKeepRowForRetryUntilNetworkChangeFlushesIt() = runBlocking {
        // Keeps the port so that a new server can later answer at the address the queue was given.
        val port = server.port
        server.shutdown()
        queue.saveEvent(EventType.OPEN, event("kept", 1000))
        // With the server down, the first send cannot connect; the pause lets that attempt fail
        // before the server returns.
        Thread.sleep(1000)

        // The unreachable server is retried 5 seconds after the failure; that retry gets a 503 and waits 10 more
        server = MockWebServer().apply { dispatcher = okByDefault() }
        server.enqueue(MockResponse().setResponseCode(503))
        server.start(port)
        // Seven seconds covers the five-second wait before the retry.
        assertEquals("kept", nextSent(7).uuid)
        Thread.sleep(500)
        // After the 503, the row is expected to remain for the next retry.
        assertEquals(1L, rows("event"))

        // A pending retry absorbs a new network; a lost network cancels it, so the next one flushes
        val network = ShadowNetwork.newInstance(1)
        val callbacks = shadowOf(
            RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        ).networkCallbacks
        callbacks.forEach { it.onAvailable(network) }
        // With a retry already pending, nothing is expected to be sent within a second.
        assertNull(server.takeRequest(1, TimeUnit.SECONDS))
        callbacks.forEach {
            // Losing the network cancels the pending retry, so the onAvailable that follows is
            // expected to flush at once.
            it.onLost(network)
            it.onAvailable(network)
        }
        // Two seconds is well inside the remaining ten-second retry wait, so this request must
        // come from the flush.
        assertEquals("kept", nextSent(2).uuid)
        waitUntil { rows("event") == 0L }
    }

    /**
     * setFailFast makes the dispatcher reply with an empty 200 whenever no enqueued reply is
     * waiting, instead of blocking.
     */
    private fun okByDefault() = QueueDispatcher().apply { setFailFast(MockResponse()) }

    /**
     * A null category gives an event with no deep link result, and every event shares one device
     * unless a test passes another.
     */
    private fun event(uuid: String, createdAt: Long, category: String? = null, device: String = "device") = EventBody(
        uuid,
        createdAt,
        EventBody.Device(device),
        category?.let { EventBody.DeepLinkResult(EventBody.Goal(it)) }
    )

    private fun parse(json: String) = Gson().fromJson(json, EventBody::class.java)

    /**
     * The !! turns a timed-out wait into a test failure instead of a null event.
     */
    private fun nextSent(seconds: Long = 5) = parse(server.takeRequest(seconds, TimeUnit.SECONDS)!!.body.readUtf8())

    /**
     * Resolves the queue's own DatabaseHelper single, so the counts show what the queue wrote.
     */
    private fun database() = KoinJavaComponent.get<DatabaseHelper>(DatabaseHelper::class.java).readableDatabase

    private fun rows(table: String) = DatabaseUtils.queryNumEntries(database(), table)

    /**
     * Polls every 20 ms and fails with "timed out" once 3 seconds have passed without the
     * condition holding.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 3000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }
}

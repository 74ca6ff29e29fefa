package co.ab180.airbridge.internal

import android.content.ContentValues
import android.content.Context
import co.ab180.airbridge.internal.exception.HttpStatusException
import co.ab180.airbridge.internal.network.EventSender
import co.ab180.airbridge.internal.network.body.EventBody
import co.ab180.airbridge.internal.network.model.EventType
import co.ab180.airbridge.internal.storage.database.DatabaseHelper
import com.google.gson.Gson
import org.koin.java.KoinJavaComponent
import java.io.IOException
import java.net.ConnectException
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLPeerUnverifiedException
import kotlin.math.min
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EventQueue :
    EventQueueService, FlushTrigger.Listener {
    private val applicationContext: Context by KoinJavaComponent.inject(Context::class.java)
    private val sender: EventSender by KoinJavaComponent.inject(EventSender::class.java)
    private val dbHelper: DatabaseHelper by KoinJavaComponent.inject(DatabaseHelper::class.java)
    private val exceptionHandler: CoroutineExceptionHandler =
        CoroutineExceptionHandler { _, _ -> }
    private val scope: CoroutineScope = CoroutineScope(exceptionHandler)
    private var flushJob: Job? = null
    private val started: AtomicBoolean = AtomicBoolean(false)

    private val mutex = Mutex()

    private fun buildCategoryId(
        eventType: Int,
        goalCategory: String?
    ): String {
        val categoryId = StringBuilder()
        categoryId.append(eventType)

        // For example, type 5 with category "purchase" gives "5$$purchase". A null or empty
        // category gives just "5".
        if (!goalCategory.isNullOrEmpty()) categoryId.append("\$\$$goalCategory")

        return categoryId.toString()
    }

    private fun scheduleFlush(delay: Long) {
        // Coalesces requests: while a flush is pending or running, further calls add nothing. That
        // pending flush also drains later inserts.
        if (flushJob?.isActive == true) {
            return
        }

        flushJob?.cancel()
        flushJob = scope.launch {
            delay(delay)

            try {
                // Runs flushes one at a time, so two flushes cannot send or delete the same rows.
                mutex.withLock {
                    flushQueue()
                }

                // Reached only when the queue is drained, so the backoff restarts from zero only
                // after a full successful flush.
                RetryBackoff.resetRetryCount()
            } catch (throwable: Throwable) {
                when {
                    RetryBackoff.isRetryable(throwable) -> {
                        // Report unverified certificate
                        if (throwable is SSLPeerUnverifiedException) AirbridgeLogger.warn(throwable)

                        // Schedule backoff; this job is still running, so release it first
                        RetryBackoff.increaseRetryCount()
                        // Cleared before rescheduling because this job is still active while its
                        // catch runs, and the active-job guard in scheduleFlush would otherwise
                        // skip the retry.
                        flushJob = null
                        scheduleFlush(RetryBackoff.getBackoffMillis())
                    }
                    // cancelFlush ends up here if cancellation hits while flushing. Cancellation
                    // during the delay above is not caught.
                    throwable is CancellationException -> AirbridgeLogger.debug("Flushing queue job was cancelled")
                    else -> AirbridgeLogger.error(throwable, "Something went wrong while flushing queue")
                }
            }
        }
    }

    internal suspend fun flushQueue() {
        withContext(Dispatchers.IO) {
            val db = dbHelper.writableDatabase

            // Repeat until the queue is empty
            while (true) {
                // Re-queried on each pass so events inserted during a pass are picked up. Oldest
                // events are sent first.
                val rs = db.rawQuery("SELECT * FROM event ORDER BY created_at", null)

                // Check if queue is empty
                if (rs.count == 0) {
                    rs.close()
                    return@withContext
                } else {
                    // If once any of event failed, the loop will be terminated
                    // and remaining events will be processed after next schedule
                    rs.use {
                        while (it.moveToNext()) {
                            val uuid = it.getString(it.getColumnIndex("uuid"))
                            val type = it.getInt(it.getColumnIndex("type"))
                            val createdAt = it.getLong(it.getColumnIndex("created_at"))
                            val body = it.getString(it.getColumnIndex("body"))

                            val event = Gson().fromJson(
                                body,
                                EventBody::class.java
                            )

                            // Update sentAt
                            val sentAt = System.currentTimeMillis()
                            // Set on every attempt, so a retried event carries the time of the
                            // attempt that succeeded.
                            event.sentAt = sentAt

                            // Mark whether no record of this category exists yet for the device
                            val deepLinkResult = event.deepLinkResult
                            val goalCategory = deepLinkResult?.goal?.category
                            // Checked before recordCategory below, so the first event of a
                            // category for a device sees no record yet.
                            deepLinkResult?.isFirstInCategory =
                                !hasCategoryRecord(
                                    event.device.uuid,
                                    type,
                                    goalCategory
                                )

                            try {
                                sender.send(type, event)
                            } catch (exception: HttpStatusException) {
                                // A 4xx response drops the event: it is logged and then deleted
                                // below like a sent one. Any other status rethrows, which ends the
                                // loop and keeps this row and all later rows for the next attempt.
                                if (exception.statusCode in 400..499) {
                                    AirbridgeLogger.debug(
                                        "IGNORED - ${EventType.fromCode(type)} " +
                                                "($uuid) : ${exception.message}"
                                    )
                                } else {
                                    throw exception
                                }
                            }

                            // Deletion runs only after send returns or a 4xx is ignored, so a
                            // failed send leaves the event queued.
                            db.delete("event", "uuid=?", arrayOf(uuid))
                            recordCategory(event.device.uuid, type, goalCategory)

                            // Logging here in order to include their sentAt
                            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
                            AirbridgeLogger.debug("FLUSHED - ${EventType.fromCode(type)} " +
                                    "[$uuid] " +
                                    "TRIGGERED AT [${format.format(Date(createdAt))}] " +
                                    "SENT AT [${format.format(Date(sentAt))}]")
                        }
                    }
                }
            }
        }
    }

    override suspend fun saveEvent(
        type: EventType,
        event: EventBody
    ) {
        withContext(Dispatchers.IO) {
            // Events are not queued before start() has been called
            if (!started.get()) return@withContext

            val db = dbHelper.writableDatabase

            val uuid = event.uuid
            val createdAt = event.createdAt

            val body = Gson().toJson(event)

            val values = ContentValues().apply {
                put("uuid", uuid)
                put("created_at", createdAt)
                put("type", type.code)
                put("body", body)
            }

            db.insert("event", null, values)

            // Using yyyy-MM-dd HH:mm:ss.SSS format for triggeredAt
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
            val typeName = StringBuilder()
            typeName.append(type)
            if (type == EventType.UNDEFINED) {
                typeName.append("(${event.deepLinkResult?.goal?.category})")
            }
            AirbridgeLogger.debug("QUEUED - $typeName" +
                    " [${event.uuid}] TRIGGERED AT [${format.format(Date(createdAt))}]")

            // Each saved event asks for an immediate flush. It is ignored if one is already
            // pending.
            scheduleFlush(0)
        }
    }

    internal suspend fun hasCategoryRecord(
        deviceUuid: String,
        eventType: Int,
        goalCategory: String?
    ): Boolean {
        return withContext(Dispatchers.IO) {
            dbHelper.readableDatabase
                .rawQuery(
                    "SELECT * FROM category_record WHERE category_id=? AND device_uuid=?",
                    arrayOf(buildCategoryId(eventType, goalCategory), deviceUuid)
                )
                .use {
                    it.moveToFirst()
                    it.count > 0
                }
        }
    }

    override fun cancelFlush() {
        flushJob?.cancel()
    }

    internal suspend fun recordCategory(
        deviceUuid: String,
        eventType: Int,
        goalCategory: String?
    ) {
        withContext(Dispatchers.IO) {
            val db = dbHelper.writableDatabase
            val categoryId = buildCategoryId(eventType, goalCategory)

            db
                .rawQuery(
                    "SELECT * FROM category_record WHERE category_id=? AND device_uuid=?",
                    arrayOf(categoryId, deviceUuid)
                )
                .use {
                    // With no row for this category and device, a new row starts at count 1.
                    // Otherwise the existing count is incremented.
                    if (it.count == 0) {
                        val cv = ContentValues().apply {
                            put("category_id", categoryId)
                            put("device_uuid", deviceUuid)
                            put("count", 1)
                        }

                        db.insert("category_record", null, cv)
                    } else {
                        it.moveToFirst()

                        val id = it.getInt(it.getColumnIndex("id"))
                        var count = it.getInt(it.getColumnIndex("count"))

                        // The count saturates at Int.MAX_VALUE instead of wrapping negative.
                        if (count != Int.MAX_VALUE) {
                            count += 1
                        }

                        val cv = ContentValues().apply {
                            put("count", count)
                        }

                        db.update("category_record", cv, "id=$id", null)
                    }
                }
        }
    }

    override fun start() {
        // DO NOT start again if already called start()
        if (started.getAndSet(true)) return

        FlushTrigger(applicationContext, this)
    }

    override fun flushNow() {
        scheduleFlush(0)
    }

    private object RetryBackoff {
        private const val STEP_MILLIS = 5000L
        private const val MAX_DELAY_MILLIS = 30000L

        private var retryCount = 0

        /**
         * Grows linearly and is capped. After the first failure, 1 * 5000 = 5000 ms; after the
         * third, 15000 ms; from the sixth on, it stays at 30000 ms.
         */
        fun getBackoffMillis(): Long {
            return min(retryCount * STEP_MILLIS, MAX_DELAY_MILLIS)
        }

        /**
         * UnknownHostException, ConnectException and SSLPeerUnverifiedException are all
         * IOException subclasses, so every I/O failure is retried. HttpStatusException only
         * arrives here with a non-4xx status, because flushQueue swallows 4xx.
         */
        fun isRetryable(throwable: Throwable): Boolean {
            return when (throwable) {
                is HttpStatusException -> true
                is UnknownHostException,
                is ConnectException,
                is IOException -> true
                else -> false
            }
        }

        fun increaseRetryCount() {
            retryCount += 1
        }

        fun resetRetryCount() {
            retryCount = 0
        }
    }
}

/*
 * Builds the queue's dependencies with Koin and returns a queue that has already been started.
 * Each entry is a single, so the sender, the database helper and the queue are shared by
 * everything resolved from this Koin context.
 */
package co.ab180.airbridge.internal

import android.content.Context
import co.ab180.airbridge.internal.network.EventSender
import co.ab180.airbridge.internal.storage.database.DatabaseHelper
import org.koin.core.context.startKoin
import org.koin.dsl.module

/**
 * Registers the queue and what it uses, then starts it. [eventUrl] is the event endpoint.
 */
fun startEventQueue(context: Context, eventUrl: String): EventQueueService {
    // startKoin sets up one global context, so a second call fails unless stopKoin ran first.
    val koin = startKoin {
        modules(
            module {
                single<Context> { context.applicationContext }
                single { EventSender(eventUrl) }
                single { DatabaseHelper(get()) }
                single<EventQueueService> { EventQueue() }
            }
        )
    }.koin

    return koin.get<EventQueueService>().apply { start() }
}

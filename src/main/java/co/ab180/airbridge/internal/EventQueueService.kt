/*
 * Declares what callers use of the queue: start it, then save events by type.
 */
package co.ab180.airbridge.internal

import co.ab180.airbridge.internal.network.body.EventBody
import co.ab180.airbridge.internal.network.model.EventType

interface EventQueueService {
    fun start()

    suspend fun saveEvent(type: EventType, event: EventBody)
}

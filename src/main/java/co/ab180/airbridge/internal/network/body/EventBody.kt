/*
 * Holds the JSON shape that Gson writes for an event; sentAt and isFirstInCategory stay null until
 * they are set.
 */
package co.ab180.airbridge.internal.network.body

class EventBody(
    val uuid: String,
    val createdAt: Long,
    val device: Device,
    val deepLinkResult: DeepLinkResult? = null,
    var sentAt: Long? = null
) {
    class Device(val uuid: String)

    class DeepLinkResult(val goal: Goal?, var isFirstInCategory: Boolean? = null)

    class Goal(val category: String?)
}

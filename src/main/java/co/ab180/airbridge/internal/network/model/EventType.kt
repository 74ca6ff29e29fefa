/*
 * Maps integer codes to event types; any unknown code falls back to UNDEFINED.
 */
package co.ab180.airbridge.internal.network.model

enum class EventType(val code: Int) {
    UNDEFINED(0),
    OPEN(1);

    companion object {
        fun fromCode(code: Int): EventType = entries.firstOrNull { it.code == code } ?: UNDEFINED
    }
}

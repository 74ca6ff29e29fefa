/*
 * Carries the HTTP status of a non-2xx response so callers can branch on it.
 */
package co.ab180.airbridge.internal.exception

class HttpStatusException(val statusCode: Int, message: String) : Exception(message)

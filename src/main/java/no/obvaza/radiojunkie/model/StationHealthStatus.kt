/*
 * Health states a station record can hold; the record defaults to UNKNOWN.
 */
package no.obvaza.radiojunkie.model

enum class StationHealthStatus {
    UNKNOWN,
    CHECKING,
    ONLINE,
    DEGRADED,
    OFFLINE,
}

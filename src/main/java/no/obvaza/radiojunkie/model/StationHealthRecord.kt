/*
 * Tallies station health checks and derives a truncated uptime percentage.
 */
package no.obvaza.radiojunkie.model

data class StationHealthRecord(
    val status: StationHealthStatus = StationHealthStatus.UNKNOWN,
    val latencyMs: Int? = null,
    val checksTotal: Int = 0,
    val checksSucceeded: Int = 0,
) {
    /**
     * Null when no checks ran; 2 of 3 succeeded gives 66.
     */
    val uptimePercent: Int?
        get() = if (checksTotal == 0) null else (checksSucceeded * 100.0 / checksTotal).toInt()
}

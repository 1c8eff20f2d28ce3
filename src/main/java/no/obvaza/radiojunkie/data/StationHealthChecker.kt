/*
 * Probes a station's stream URL with a short GET and folds the outcome into a running health
 * record built from the previous one. A 2xx or 3xx status counts as success, and any exception
 * counts as failure. Elapsed time then separates slow successes from fast ones.
 */
package no.obvaza.radiojunkie.data

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import no.obvaza.radiojunkie.model.RadioStation
import no.obvaza.radiojunkie.model.StationHealthRecord
import no.obvaza.radiojunkie.model.StationHealthStatus

object StationHealthChecker {
    suspend fun check(station: RadioStation, previous: StationHealthRecord?): StationHealthRecord = withContext(Dispatchers.IO) {
        // With no previous record the counters start from zero.
        val prevTotal = previous?.checksTotal ?: 0
        val prevOk = previous?.checksSucceeded ?: 0
        val started = System.currentTimeMillis()
        var success = false
        try {
            val conn = URL(station.streamUrl).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 4500
            conn.readTimeout = 4500
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("User-Agent", "RadioJunkieAndroid/1.0")
            conn.setRequestProperty("Icy-MetaData", "1")
            val code = conn.responseCode
            // Disconnecting right after the status code means the audio body is never read.
            conn.disconnect()
            success = code in 200..399
        } catch (_: Exception) {
            success = false
        }
        // Latency covers connect, redirects and headers. A success taking 2000 ms is DEGRADED. A
        // failure stores no latency but still adds one to checksTotal.
        val latency = (System.currentTimeMillis() - started).toInt()
        val status = when {
            !success -> StationHealthStatus.OFFLINE
            latency > 1800 -> StationHealthStatus.DEGRADED
            else -> StationHealthStatus.ONLINE
        }
        StationHealthRecord(
            status = status,
            latencyMs = if (success) latency else null,
            checksTotal = prevTotal + 1,
            checksSucceeded = prevOk + if (success) 1 else 0
        )
    }
}

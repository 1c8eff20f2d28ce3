/*
 * Runs one health check for a station and returns the new record paired with the station's
 * normalized key.
 */
package no.obvaza.radiojunkie.ui

import no.obvaza.radiojunkie.data.StationHealthChecker
import no.obvaza.radiojunkie.model.RadioStation
import no.obvaza.radiojunkie.model.StationHealthRecord

internal class StationHealthPair(private val station: RadioStation, private val model: RadioViewModel) {
    suspend operator fun invoke(): Pair<String, StationHealthRecord> {
        val normalizedKey = station.normalizedKey
        // The previous record comes from the view model's current UI state. It is null when none
        // is stored for this key, and the checker receives it as is.
        val currentRecord = model.uiState.value.stationHealth[normalizedKey]
        return Pair(normalizedKey, StationHealthChecker.check(station, currentRecord))
    }
}

/*
 * Fetches up to 40 stations carrying the flac tag through the client's search.
 */
package no.obvaza.radiojunkie.ui

import no.obvaza.radiojunkie.data.RadioBrowserClient
import no.obvaza.radiojunkie.model.RadioStation

internal class FlacStationsFetch {
    // Query and country code keep the client's defaults.
    suspend operator fun invoke(): List<RadioStation> = RadioBrowserClient.search(tag = "flac", limit = 40)
}

/*
 * Holds one search's query, tag and country code, and on each invoke passes them unchanged to
 * RadioBrowserClient.search.
 */
package no.obvaza.radiojunkie.ui

import no.obvaza.radiojunkie.data.RadioBrowserClient
import no.obvaza.radiojunkie.model.RadioStation

internal class StationSearch(private val query: String, private val tag: String, private val countryCode: String) {
    suspend operator fun invoke(): List<RadioStation> = RadioBrowserClient.search(query, tag, countryCode)
}

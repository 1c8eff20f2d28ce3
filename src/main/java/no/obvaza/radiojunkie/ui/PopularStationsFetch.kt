/*
 * Fetches popular stations by delegating directly to RadioBrowserClient.fetchPopular.
 */
package no.obvaza.radiojunkie.ui

import no.obvaza.radiojunkie.data.RadioBrowserClient
import no.obvaza.radiojunkie.model.RadioStation

internal class PopularStationsFetch {
    suspend operator fun invoke(): List<RadioStation> = RadioBrowserClient.fetchPopular()
}

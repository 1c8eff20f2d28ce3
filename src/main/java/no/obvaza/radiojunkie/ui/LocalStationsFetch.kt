/*
 * Fetches local stations by calling RadioBrowserClient.fetchLocalNorway with no arguments of its
 * own.
 */
package no.obvaza.radiojunkie.ui

import no.obvaza.radiojunkie.data.RadioBrowserClient
import no.obvaza.radiojunkie.model.RadioStation

internal class LocalStationsFetch {
    suspend operator fun invoke(): List<RadioStation> = RadioBrowserClient.fetchLocalNorway()
}

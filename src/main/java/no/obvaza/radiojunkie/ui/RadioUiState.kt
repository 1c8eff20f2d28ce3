/*
 * Immutable snapshot of the radio UI: playback, station lists, search, health checks, concierge
 * results, podcasts, roulette, sleep timer and alarm, each held in one field with a default. The
 * defaults seed the saved list from the presets, make the first preset the current station (null
 * if the presets are empty) and fill the podcast shows from the curated list, so a freshly built
 * state can render without loading anything. As a data class it is changed by building a new
 * instance, for example through the generated copy. Two derived members read from the stored
 * fields: the sleep label formats the remaining seconds, and the filter applies the Hi-Fi filter
 * to whatever station list is passed in.
 */
package no.obvaza.radiojunkie.ui

import no.obvaza.radiojunkie.data.ConciergeIntent
import no.obvaza.radiojunkie.data.PodcastClient
import no.obvaza.radiojunkie.model.AlarmConfig
import no.obvaza.radiojunkie.model.DiscoveredTrack
import no.obvaza.radiojunkie.model.HiFiFilter
import no.obvaza.radiojunkie.model.HistoryEntry
import no.obvaza.radiojunkie.model.PlaybackStatus
import no.obvaza.radiojunkie.model.PodcastEpisode
import no.obvaza.radiojunkie.model.PodcastShow
import no.obvaza.radiojunkie.model.RadioStation
import no.obvaza.radiojunkie.model.StationHealthRecord
import no.obvaza.radiojunkie.model.StationPresets

/**
 * Snapshot of everything the radio UI needs to render.
 */
data class RadioUiState(
    val theme: JunkieTheme = JunkieTheme.WALNUT,
    val language: AppLanguage = AppLanguage.systemDefault(),
    val activeTab: BrowserTab = BrowserTab.SAVED,
    val savedStations: List<RadioStation> = StationPresets.defaultStations,
    val punkStations: List<RadioStation> = StationPresets.punkStations,
    val discoveryResults: List<RadioStation> = emptyList(),
    val history: List<HistoryEntry> = emptyList(),
    val currentStation: RadioStation? = StationPresets.defaultStations.firstOrNull(),
    val currentEpisode: PodcastEpisode? = null,
    val playbackStatus: PlaybackStatus = PlaybackStatus.IDLE,
    val liveArtist: String? = null,
    val liveSongTitle: String? = null,
    val isLoadingDiscovery: Boolean = false,
    val discoveryMessage: String? = null,
    val errorMessage: String? = null,
    val showOiPopup: Boolean = false,
    val hifiFilter: HiFiFilter = HiFiFilter(),
    val showHiFiBar: Boolean = false,
    val stationHealth: Map<String, StationHealthRecord> = emptyMap(),
    val checkingHealth: Boolean = false,
    val conciergeIntent: ConciergeIntent? = null,
    val conciergeResults: List<RadioStation> = emptyList(),
    val conciergeLoading: Boolean = false,
    val discoveredTracks: List<DiscoveredTrack> = emptyList(),
    // Podcasts
    val podcastShows: List<PodcastShow> = PodcastClient.curatedShows,
    val selectedShow: PodcastShow? = null,
    val podcastEpisodes: List<PodcastEpisode> = emptyList(),
    val podcastLoading: Boolean = false,
    // Station Roulette
    val rouletteScanning: Boolean = false,
    val rouletteBanner: String? = null,
    // Sleep timer — null when inactive, otherwise remaining seconds
    val sleepRemainingSeconds: Int? = null,
    // Alarm
    val alarm: AlarmConfig = AlarmConfig(),
) {
    /** `m:ss` label for the active sleep timer, null when inactive. */
    val sleepFormatted: String?
        get() = sleepRemainingSeconds?.let { rem ->
            val m = rem / 60
            // Minutes are never folded into hours, and the seconds are zero-padded to two digits:
            // 125 gives m=2 and s=5, so the label is "2:05", while 3700 gives "61:40".
            val s = rem % 60
            "%d:%02d".format(m, s)
        }

    /** Station list narrowed by the active Hi-Fi filter. */
    fun filtered(stations: List<RadioStation>): List<RadioStation> =
        if (hifiFilter.isActive) stations.filter { hifiFilter.matches(it) } else stations
}

/*
 * Holds one immutable UI state in a StateFlow, seeded from persisted values, and most actions
 * replace it through update while writing user choices back to the repository. Playback goes
 * through a MediaController that connects asynchronously to RadioLibraryService. Until that
 * connection completes, play calls change only the state. Player listener callbacks feed status
 * and live track text back into the state. Network work runs in viewModelScope coroutines that
 * raise a loading flag, await the result, then write it back. A sleep countdown and an alarm poll
 * loop read the state on a timer, and onCleared stops the sleep job and releases the controller
 * future.
 */
package no.obvaza.radiojunkie.ui

import android.app.Application
import android.content.ComponentName
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import java.util.Calendar
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import no.obvaza.radiojunkie.data.ConciergeEngine
import no.obvaza.radiojunkie.data.PodcastClient
import no.obvaza.radiojunkie.data.RadioBrowserClient
import no.obvaza.radiojunkie.data.StationRepository
import no.obvaza.radiojunkie.model.AlarmConfig
import no.obvaza.radiojunkie.model.AudioCodecFilter
import no.obvaza.radiojunkie.model.DirectTrackLinkResolver
import no.obvaza.radiojunkie.model.DiscoveredTrack
import no.obvaza.radiojunkie.model.HiFiFilter
import no.obvaza.radiojunkie.model.PlaybackStatus
import no.obvaza.radiojunkie.model.PodcastEpisode
import no.obvaza.radiojunkie.model.PodcastShow
import no.obvaza.radiojunkie.model.RadioStation
import no.obvaza.radiojunkie.model.StationHealthRecord
import no.obvaza.radiojunkie.model.StationHealthStatus
import no.obvaza.radiojunkie.model.StreamingService
import no.obvaza.radiojunkie.model.TrackMetadataParser
import no.obvaza.radiojunkie.playback.RadioLibraryService

class RadioViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Every persisted value is read synchronously while the view model is constructed, before any
     * coroutine starts.
     */
    private val repository = StationRepository(application)

    /**
     * The first saved station becomes the current station at startup, so the play button has a
     * target before the user picks anything.
     */
    private val _uiState = MutableStateFlow(
        RadioUiState(
            theme = JunkieTheme.fromId(repository.loadThemeId()),
            language = AppLanguage.fromCode(repository.loadLanguageCode()),
            savedStations = repository.loadSavedStations(),
            history = repository.loadHistory(),
            currentStation = repository.loadSavedStations().firstOrNull(),
            discoveredTracks = repository.loadDiscoveredTracks(),
            alarm = repository.loadAlarmConfig()
        )
    )
    val uiState: StateFlow<RadioUiState> = _uiState.asStateFlow()

    /**
     * The future is kept so onCleared can release it whether or not the connection has finished.
     */
    private var controllerFuture: ListenableFuture<MediaController>? = null
    /**
     * This stays null until the future completes or if it fails, so every playback call reaches it
     * through a safe call and silently skips the player until then.
     */
    private var controller: MediaController? = null
    /**
     * Only one countdown runs at a time, because setSleepTimer cancels the previous job before
     * starting another.
     */
    private var sleepJob: Job? = null
    private var discoveryJob: Job? = null
    /**
     * Holds the "date hour:minute" key of the last alarm firing. The watcher polls every 15 seconds
     * and sees the alarm minute up to four times, so this key lets it play only once a day.
     */
    private var lastAlarmTriggeredMinute: String? = null

    init {
        // Connecting first lets the controller be ready as early as possible. The alarm loop needs
        // the controller only when it fires.
        connectController()
        startAlarmWatcher()
    }

    private fun connectController() {
        val context = getApplication<Application>()
        // The token names the app's own playback service, so the controller attaches to that
        // service's session.
        val token = SessionToken(context, ComponentName(context, RadioLibraryService::class.java))
        val future = MediaController.Builder(context, token).buildAsync()
        controllerFuture = future
        // The callback runs on the main executor, so controller assignment and state updates
        // happen on the main thread.
        future.addListener({
            // A failed or cancelled connection is swallowed here, leaving controller null.
            runCatching {
                val player = future.get()
                controller = player
                attachPlayerListener(player)
                // Syncing immediately covers a player that already has an item, such as a service
                // that is still playing from earlier.
                syncFromPlayer(player)
            }
        }, ContextCompat.getMainExecutor(context))
    }

    private fun attachPlayerListener(player: Player) {
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) = syncFromPlayer(player)

            override fun onIsPlayingChanged(isPlaying: Boolean) = syncFromPlayer(player)

            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) = syncFromPlayer(player)

            override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
                // Episode titles are set in playEpisode, so stream metadata is ignored while an
                // episode is active.
                if (_uiState.value.currentEpisode != null) return
                val rawTitle = mediaMetadata.title?.toString()?.trim().orEmpty()
                val station = _uiState.value.currentStation?.name.orEmpty()
                // An empty title, or one equal to the station name, carries no track information
                // and leaves the previous live track in place.
                if (rawTitle.isEmpty() || rawTitle.equals(station, ignoreCase = true)) return
                // Direct field path: when the stream provides a separate artist field
                val rawArtist = mediaMetadata.artist?.toString()?.trim().orEmpty()
                // A separate artist field is used as is unless it just repeats the station's
                // subtitle. In that case the combined title string is handed to
                // TrackMetadataParser.
                if (rawArtist.isNotEmpty() && !rawArtist.equals(_uiState.value.currentStation?.displaySubtitle, ignoreCase = true)) {
                    _uiState.update { it.copy(liveSongTitle = rawTitle, liveArtist = rawArtist) }
                    return
                }
                val parsed = TrackMetadataParser.parse(rawTitle)
                _uiState.update { it.copy(liveSongTitle = parsed.title, liveArtist = parsed.artist) }
            }

            override fun onPlayerError(error: PlaybackException) {
                // The errorCodeName is included in the message so the shown error tells failure
                // kinds apart.
                _uiState.update {
                    it.copy(
                        playbackStatus = PlaybackStatus.ERROR,
                        errorMessage = "Kunne ikke spille av strømmen (${error.errorCodeName})"
                    )
                }
            }
        })
    }

    private fun syncFromPlayer(player: Player) {
        // The order of these checks matters. Buffering wins over isPlaying, and an error is
        // checked before a present item. For example, an idle player with both playerError and a
        // media item reports ERROR, not PAUSED.
        val status = when {
            player.playbackState == Player.STATE_BUFFERING -> PlaybackStatus.CONNECTING
            player.isPlaying -> PlaybackStatus.PLAYING
            player.playerError != null -> PlaybackStatus.ERROR
            player.currentMediaItem != null -> PlaybackStatus.PAUSED
            else -> PlaybackStatus.IDLE
        }
        // Only the "station:" prefix is removed. Podcast items keep their "podcast:" id, and the
        // lookup below runs on that string.
        val activeUrl = player.currentMediaItem?.mediaId?.removePrefix("station:")
        val station = activeUrl?.let(repository::findByUrl)
        _uiState.update {
            it.copy(
                playbackStatus = status,
                // Keep the current station while a podcast episode is active.
                currentStation = if (it.currentEpisode == null && station != null) station else it.currentStation
            )
        }
    }

    /**
     * The choice is persisted before the state changes, so it survives a restart even if the UI is
     * torn down right after.
     */
    fun selectTheme(theme: JunkieTheme) {
        repository.saveThemeId(theme.id)
        _uiState.update { it.copy(theme = theme) }
    }

    fun selectLanguage(lang: AppLanguage) {
        repository.saveLanguageCode(lang.code)
        _uiState.update { it.copy(language = lang) }
    }

    fun toggleLanguage() {
        // Any language other than NO switches to NO, so this flips only between the two.
        selectLanguage(if (_uiState.value.language == AppLanguage.NO) AppLanguage.EN else AppLanguage.NO)
    }

    fun selectTab(tab: BrowserTab) {
        // Choosing the OI tab always reopens its popup. Other tabs leave the popup flag as it was.
        _uiState.update { it.copy(activeTab = tab, showOiPopup = if (tab == BrowserTab.OI) true else it.showOiPopup) }
        // LOCAL and POPULAR reload from the network every time they are selected. Other tabs keep
        // their current results.
        when (tab) {
            BrowserTab.LOCAL -> loadLocal()
            BrowserTab.POPULAR -> loadPopular()
            else -> Unit
        }
    }

    fun dismissOiPopup() {
        _uiState.update { it.copy(showOiPopup = false) }
    }

    fun play(station: RadioStation) {
        // History is updated before playback starts, so a station counts as played even if the
        // stream later fails.
        val updatedHistory = repository.addHistory(station)
        _uiState.update {
            // Clearing currentEpisode switches the metadata handler and syncFromPlayer back to
            // station mode.
            it.copy(
                currentStation = station,
                currentEpisode = null,
                history = updatedHistory,
                errorMessage = null,
                playbackStatus = PlaybackStatus.CONNECTING
            )
        }
        // If the controller is not connected yet, only the state changes and nothing is sent to
        // the player.
        controller?.run {
            setMediaItem(RadioLibraryService.toPlayableMediaItem(station))
            prepare()
            play()
        }
    }

    fun playEpisode(episode: PodcastEpisode) {
        // currentStation is left as it was, so stepping and track saving can still see the last
        // station while the episode plays.
        _uiState.update {
            it.copy(
                currentEpisode = episode,
                errorMessage = null,
                playbackStatus = PlaybackStatus.CONNECTING,
                liveSongTitle = episode.title,
                liveArtist = episode.showTitle
            )
        }
        controller?.run {
            val item = MediaItem.Builder()
                .setMediaId("podcast:${episode.audioUrl}")
                .setUri(Uri.parse(episode.audioUrl))
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setTitle(episode.title)
                        .setArtist(episode.showTitle)
                        .setIsPlayable(true)
                        .setMediaType(MediaMetadata.MEDIA_TYPE_PODCAST_EPISODE)
                        .build()
                )
                .build()
            setMediaItem(item)
            prepare()
            play()
        }
    }

    fun skipEpisode(deltaSeconds: Int) {
        controller?.let { ctrl ->
            val newPos = (ctrl.currentPosition + deltaSeconds * 1000L).coerceAtLeast(0L)
            ctrl.seekTo(newPos)
        }
    }

    fun togglePlay() {
        val player = controller ?: return
        val station = _uiState.value.currentStation
        // A player that is buffering counts as active, so pressing the button then pauses instead
        // of restarting.
        if (!player.isPlaying && player.playbackState != Player.STATE_BUFFERING) {
            if (player.currentMediaItem != null) {
                // prepare is called before play so an item left idle after an error or stop can
                // load again.
                player.prepare()
                player.play()
            } else if (station != null) {
                // With no item loaded, the current station is started through play, which also
                // records it in history.
                play(station)
            }
        } else {
            player.pause()
        }
    }

    fun stepStation(delta: Int) {
        // If a podcast episode is playing, skip back 15 s or forward 30 s
        if (_uiState.value.currentEpisode != null) {
            // The size of delta is ignored for episodes. Any negative value jumps back 15 s, and
            // zero or positive jumps forward 30 s.
            skipEpisode(if (delta < 0) -15 else 30)
            return
        }
        val pool = if (_uiState.value.activeTab == BrowserTab.OI) {
            _uiState.value.punkStations
        } else {
            // Favorites sort first. sortedByDescending is stable, so saved order is kept within
            // each group.
            _uiState.value.savedStations.sortedByDescending { it.isFavorite }
        }
        if (pool.isEmpty()) return
        val currentKey = _uiState.value.currentStation?.normalizedKey
        val currentIndex = pool.indexOfFirst { it.normalizedKey == currentKey }
        // An unknown current station starts at index 0. Otherwise the index wraps around: with 4
        // stations at index 0, delta -1 gives floorMod(-1, 4) = 3.
        val nextIndex = if (currentIndex == -1) 0 else Math.floorMod(currentIndex + delta, pool.size)
        play(pool[nextIndex])
    }

    /**
     * Stations match by normalizedKey, so two copies with different fields but the same key count
     * as one.
     */
    fun isSaved(station: RadioStation): Boolean = _uiState.value.savedStations.any { it.normalizedKey == station.normalizedKey }

    fun addStation(station: RadioStation) {
        if (isSaved(station)) return
        // New stations are appended at the end, after the duplicate check above.
        val updated = _uiState.value.savedStations + station
        repository.saveStations(updated)
        _uiState.update { it.copy(savedStations = updated) }
    }

    fun removeStation(station: RadioStation) {
        // Every entry with the same normalizedKey is removed, not just the first.
        val updated = _uiState.value.savedStations.filterNot { it.normalizedKey == station.normalizedKey }
        repository.saveStations(updated)
        _uiState.update { it.copy(savedStations = updated) }
    }

    fun toggleFavorite(station: RadioStation) {
        val updated = _uiState.value.savedStations.map {
            // Only matching entries flip their favorite flag. The list is then persisted whole.
            if (it.normalizedKey == station.normalizedKey) it.copy(isFavorite = !it.isFavorite) else it
        }
        repository.saveStations(updated)
        _uiState.update { it.copy(savedStations = updated) }
    }

    fun clearHistory() {
        repository.clearHistory()
        _uiState.update { it.copy(history = emptyList()) }
    }

    fun clearError() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    fun toggleHiFiBar() {
        _uiState.update { it.copy(showHiFiBar = !it.showHiFiBar) }
    }

    fun updateHiFiFilter(filter: HiFiFilter) {
        _uiState.update { it.copy(hifiFilter = filter) }
    }

    fun fetchFlacStations() {
        // The tab and codec filter are switched before the search starts, so the search tab shows
        // the FLAC filter while the results load.
        _uiState.update { it.copy(activeTab = BrowserTab.SEARCH, hifiFilter = it.hifiFilter.copy(codec = AudioCodecFilter.FLAC)) }
        fetchDiscovery { RadioBrowserClient.search(tag = "flac", limit = 60) }
    }

    /**
     * Runs health checks against every saved station in parallel and merges
     * the results into `stationHealth` once all checks have finished.
     */
    fun checkAllStationHealth() {
        if (_uiState.value.checkingHealth) return
        // The station list is snapshotted when the coroutine starts, so stations added later are
        // not checked in this run.
        viewModelScope.launch {
            val stations = _uiState.value.savedStations
            _uiState.update { state ->
                val resetMap = state.stationHealth.toMutableMap()
                stations.forEach { station ->
                    resetMap[station.normalizedKey] = (resetMap[station.normalizedKey]
                        ?: StationHealthRecord())
                        .copy(status = StationHealthStatus.CHECKING)
                }
                state.copy(stationHealth = resetMap, checkingHealth = true)
            }
            val results = stations.map { station ->
                async {
                    StationHealthPair(station, this@RadioViewModel)()
                }
            }.awaitAll().toMap()
            // The results are merged with +, so records for stations removed during the check are
            // kept.
            _uiState.update { it.copy(stationHealth = it.stationHealth + results, checkingHealth = false) }
        }
    }

    fun runConcierge(prompt: String) {
        if (prompt.isBlank()) return
        viewModelScope.launch {
            // The loading flag is raised before the recommend call suspends. The intent and
            // results arrive together in one update.
            _uiState.update { it.copy(conciergeLoading = true) }
            val (intent, results) = ConciergeEngine.recommend(prompt)
            _uiState.update { it.copy(conciergeIntent = intent, conciergeResults = results, conciergeLoading = false) }
        }
    }

    /**
     * Captures whatever the station is currently broadcasting.
     * Returns true when the track was added — false if no live track is available
     * or the track was already in the list.
     */
    fun saveCurrentTrack(): Boolean {
        val liveTitle = _uiState.value.liveSongTitle?.trim().orEmpty()
        if (liveTitle.isEmpty()) return false
        val liveArtist = _uiState.value.liveArtist?.trim().orEmpty()
        val station = _uiState.value.currentStation
        // The station name comes first, so a saved episode track is labelled with the last station
        // whenever one is still set. The show title is used only when no station is set.
        val source = station?.name ?: _uiState.value.currentEpisode?.showTitle ?: "Radio Junkie"
        val existing = _uiState.value.discoveredTracks
        // Duplicates are matched case-insensitively on both title and artist. A blank artist
        // matches only another blank artist.
        if (existing.any { it.title.equals(liveTitle, ignoreCase = true) && it.artist.equals(liveArtist, ignoreCase = true) }) return false
        val track = DiscoveredTrack(artist = liveArtist, title = liveTitle, stationName = source)
        // The new track is prepended, so the list stays newest first.
        val updated = listOf(track) + existing
        repository.saveDiscoveredTracks(updated)
        _uiState.update { it.copy(discoveredTracks = updated) }
        return true
    }

    fun removeDiscoveredTrack(track: DiscoveredTrack) {
        // Removal matches by id, not by title and artist.
        val updated = _uiState.value.discoveredTracks.filterNot { it.id == track.id }
        repository.saveDiscoveredTracks(updated)
        _uiState.update { it.copy(discoveredTracks = updated) }
    }

    /** Resolves the track for [service] and opens it. */
    fun openTrackInService(track: DiscoveredTrack, service: StreamingService) {
        // The call runs in viewModelScope, so it is cancelled if the view model is cleared first.
        viewModelScope.launch {
            DirectTrackLinkResolver.resolveAndOpen(
                getApplication(),
                track,
                service
            )
        }
    }

    /** Searches for podcast shows; a blank query shows the curated shows. */
    fun searchPodcasts(query: String) {
        if (query.isBlank()) {
            // Blank queries are served synchronously from the curated list without any network
            // call.
            _uiState.update { it.copy(podcastShows = PodcastClient.curatedShows, selectedShow = null) }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(selectedShow = null, podcastLoading = true) }
            // Search failures become an empty list, with no error message shown.
            val shows = runCatching { PodcastClient.searchShows(query) }.getOrDefault(emptyList())
            _uiState.update { it.copy(podcastLoading = false, podcastShows = shows) }
        }
    }

    fun openPodcastShow(show: PodcastShow) {
        viewModelScope.launch {
            // Old episodes are cleared first, so the previous show's list never appears under the
            // newly selected show.
            _uiState.update { it.copy(selectedShow = show, podcastEpisodes = emptyList(), podcastLoading = true) }
            val episodes = runCatching { PodcastClient.fetchEpisodes(show) }.getOrDefault(emptyList())
            _uiState.update { it.copy(podcastLoading = false, podcastEpisodes = episodes) }
        }
    }

    fun closePodcastShow() {
        _uiState.update { it.copy(selectedShow = null, podcastEpisodes = emptyList()) }
    }

    /** "Radio Roulette": searches the Radio Browser API with a random tag and
     *  plays a random result, falling back to saved and punk stations. */
    fun spinRadioRoulette() {
        // This guard stops a second spin while one is still running.
        if (_uiState.value.rouletteScanning) return
        viewModelScope.launch {
            _uiState.update { it.copy(rouletteScanning = true, rouletteBanner = null) }
            val seedTags = listOf("jazz", "punk", "rock", "lofi", "ambient", "classical", "indie", "soul", "electronic", "jpop")
            val tag = seedTags.random()
            val pool = runCatching { RadioBrowserClient.search(tag = tag, limit = 30) }
                .getOrDefault(emptyList())
            val fallback = _uiState.value.savedStations + _uiState.value.punkStations
            // The API results are used whenever any came back. Saved and punk stations are used
            // only when the search failed or found nothing.
            val candidates = pool.ifEmpty { fallback }
            // Spin animation delay
            delay(650)
            val pick = candidates.randomOrNull()
            if (pick != null) {
                // Playback starts before the banner is set. A blank country shows "verden" in the
                // banner.
                play(pick)
                val place = pick.country.ifBlank { "verden" }
                _uiState.update { it.copy(rouletteBanner = "🎲 Radio Roulette landet i $place — ${pick.name}!", rouletteScanning = false) }
            } else {
                // With no candidates at all, scanning simply ends and no banner is shown.
                _uiState.update { it.copy(rouletteScanning = false) }
            }
        }
    }

    fun dismissRouletteBanner() {
        _uiState.update { it.copy(rouletteBanner = null) }
    }

    /**
     * Activates (or clears, when minutes is null/0) the sleep timer. While
     * active, the UI displays a live countdown. When it expires, playback
     * is paused.
     */
    fun setSleepTimer(minutes: Int?) {
        // The old job is cancelled first, so calling this again restarts the countdown instead of
        // running two.
        sleepJob?.cancel()
        if (minutes == null || minutes <= 0) {
            _uiState.update { it.copy(sleepRemainingSeconds = null) }
            return
        }
        _uiState.update { it.copy(sleepRemainingSeconds = minutes * 60) }
        // Each tick reads the remaining time from the state. If something sets it to null, the
        // loop ends without pausing. For 1 minute, 60 counts down to 1 over 59 ticks, and the 60th
        // tick pauses at about 60 s.
        sleepJob = viewModelScope.launch {
            while (true) {
                delay(1000)
                val remaining = _uiState.value.sleepRemainingSeconds ?: break
                if (remaining <= 1) {
                    _uiState.update { it.copy(sleepRemainingSeconds = null) }
                    controller?.pause()
                    break
                }
                _uiState.update { it.copy(sleepRemainingSeconds = remaining - 1) }
            }
        }
    }

    fun updateAlarm(config: AlarmConfig) {
        // The alarm config is persisted before the state changes, like the other user settings.
        repository.saveAlarmConfig(config)
        _uiState.update { it.copy(alarm = config) }
    }

    /** Background coroutine that checks every 15 seconds and plays the alarm station once in the alarm minute. */
    private fun startAlarmWatcher() {
        viewModelScope.launch {
            while (true) {
                // The delay comes before the first check, so nothing is checked in the first 15
                // seconds after construction.
                delay(15000)
                val cfg = _uiState.value.alarm
                if (!cfg.enabled) continue
                val now = Calendar.getInstance()
                val hour = now.get(Calendar.HOUR_OF_DAY)
                val minute = now.get(Calendar.MINUTE)
                // The key holds the date and the unpadded time, such as "2026-359 7:5", so the alarm
                // fires again on the next day. It is only compared with keys built the same way.
                val nowKey = "${now.get(Calendar.YEAR)}-${now.get(Calendar.DAY_OF_YEAR)} $hour:$minute"
                if (hour != cfg.hour || minute != cfg.minute) continue
                if (lastAlarmTriggeredMinute == nowKey) continue
                lastAlarmTriggeredMinute = nowKey
                // The alarm station is found by stream URL among the saved stations, falling back
                // to the first saved station. With no saved stations, nothing plays.
                val alarmStation = _uiState.value.savedStations.firstOrNull { it.streamUrl == cfg.stationStreamUrl }
                    ?: _uiState.value.savedStations.firstOrNull()
                if (alarmStation != null) play(alarmStation)
            }
        }
    }

    fun loadLocal() = fetchDiscovery {
        // The country comes from the device locale. "NO" is used when the locale has no country.
        val country = java.util.Locale.getDefault().country.ifBlank { "NO" }
        RadioBrowserClient.loadByCountry(country)
    }

    fun loadPopular() = fetchDiscovery {
        PopularStationsFetch()()
    }

    /**
     * Any combination of the three filters may be null and is passed unchanged to the client.
     */
    fun search(query: String? = null, tag: String? = null, countryCode: String? = null) = fetchDiscovery {
        RadioBrowserClient.search(query, tag, countryCode)
    }

    private fun fetchDiscovery(loader: suspend () -> List<RadioStation>) {
        // A newer load cancels the pending one, so an earlier request cannot overwrite its results.
        discoveryJob?.cancel()
        discoveryJob = viewModelScope.launch {
            // The previous message is cleared while loading, but the previous results stay visible
            // until new ones arrive.
            _uiState.update { it.copy(isLoadingDiscovery = true, discoveryMessage = null) }
            runCatching { loader() }
                .also { ensureActive() }
                .onSuccess { results ->
                    _uiState.update {
                        it.copy(
                            isLoadingDiscovery = false,
                            discoveryResults = results,
                            discoveryMessage = if (results.isEmpty()) "Fant ingen kanaler for dette søket." else null
                        )
                    }
                }
                .onFailure { error ->
                    _uiState.update {
                        it.copy(
                            isLoadingDiscovery = false,
                            discoveryMessage = "Kunne ikke hente kanaler: ${error.localizedMessage ?: "nettverksfeil"}"
                        )
                    }
                }
        }
    }

    override fun onCleared() {
        sleepJob?.cancel()
        // releaseFuture releases a connected controller or cancels a pending connection. The alarm
        // loop and other coroutines end with viewModelScope.
        controllerFuture?.let(MediaController::releaseFuture)
        super.onCleared()
    }
}

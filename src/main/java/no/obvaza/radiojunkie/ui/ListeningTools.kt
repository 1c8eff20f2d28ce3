/*
 * The listener's tools on the main screen: the discovered tracks with their streaming links, the
 * podcasts, and the radio roulette, sleep timer and alarm under the tabs. Like the other tabs
 * they read the UI state, call the view model's actions and pass every text through AppLanguage.t.
 */
package no.obvaza.radiojunkie.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import no.obvaza.radiojunkie.model.AlarmConfig
import no.obvaza.radiojunkie.model.StreamingService

/** Saves the live track and lists the saved ones, each with remove and its streaming services. */
@Composable
internal fun DiscoveredTracksTab(state: RadioUiState, viewModel: RadioViewModel) {
    val lang = state.language
    var notice by rememberSaveable { mutableStateOf<String?>(null) }
    AccentButton(lang.t("Lagre låten som spilles", "Save current track"), state.theme) {
        // saveCurrentTrack answers false both with no live track and for a track already saved.
        notice = when {
            viewModel.saveCurrentTrack() -> null
            state.liveSongTitle.isNullOrBlank() -> lang.t("Ingen låt spilles nå.", "No track is playing now.")
            else -> lang.t("Låten er allerede lagret.", "This track is already saved.")
        }
    }
    notice?.let { Text(it, color = state.theme.secondaryInk, fontSize = 13.sp) }
    state.discoveredTracks.forEach { track ->
        ListRow(track.displayTitle, track.stationName, state.theme) {
            IconButton(onClick = { viewModel.removeDiscoveredTrack(track) }) { StationRowDeleteIcon(state.theme) }
        }
        ChoiceRow {
            StreamingService.entries.forEach { service ->
                AccentButton(service.label, state.theme) { viewModel.openTrackInService(track, service) }
            }
        }
    }
}

/** The show search and its shows, or the open show's episodes with a way back. */
@Composable
internal fun PodcastsTab(state: RadioUiState, viewModel: RadioViewModel) {
    val lang = state.language
    var query by rememberSaveable { mutableStateOf("") }
    JunkieTextField(query, { query = it }, lang.t("Søk etter podcaster", "Search podcasts"), state.theme)
    AccentButton(lang.t("Finn podcaster", "Find podcasts"), state.theme) { viewModel.searchPodcasts(query) }
    if (state.podcastLoading) LoadingBar(state.theme)
    val show = state.selectedShow
    if (show == null) {
        state.podcastShows.forEach { ListRow(it.title, it.creator, state.theme, onClick = { viewModel.openPodcastShow(it) }) }
        return
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = viewModel::closePodcastShow) { Text(lang.t("Tilbake", "Back"), color = state.theme.accent) }
        Text(show.title, color = state.theme.primaryInk, fontWeight = FontWeight.Bold)
    }
    state.podcastEpisodes.forEach { episode ->
        val details = listOf(episode.pubDate, episode.duration).filter { it.isNotBlank() }.joinToString(" · ")
        val current = state.currentEpisode?.audioUrl == episode.audioUrl
        ListRow(episode.title, details, state.theme, current, onClick = { viewModel.playEpisode(episode) })
    }
}

/**
 * The roulette, the sleep timer's choices and the alarm's settings; the roulette's banner shows
 * above the tabs with the error.
 */
@Composable
internal fun RouletteSleepAndAlarm(state: RadioUiState, viewModel: RadioViewModel) {
    val lang = state.language
    val theme = state.theme
    val rouletteLabel = if (state.rouletteScanning) lang.t("Snurrer…", "Spinning…") else "Radio Roulette"
    AccentButton(rouletteLabel, theme, enabled = !state.rouletteScanning, onClick = viewModel::spinRadioRoulette)

    var sleepChoice by rememberSaveable { mutableStateOf(0) }
    val sleepLabel = lang.t("Sovetimer", "Sleep timer")
    Text(state.sleepFormatted?.let { "$sleepLabel · $it" } ?: sleepLabel, color = theme.secondaryInk, fontSize = 13.sp)
    ChoiceRow {
        listOf(0, 15, 30, 60).forEach { minutes ->
            val label = if (minutes == 0) lang.t("Av", "Off") else "$minutes min"
            // The timer holds only the seconds left, so the chip remembers which choice started it.
            val selected = if (state.sleepRemainingSeconds == null) minutes == 0 else minutes == sleepChoice
            JunkieChip(label, selected, theme) {
                sleepChoice = minutes
                viewModel.setSleepTimer(minutes)
            }
        }
    }

    // Each change starts from the alarm as it is now, not as it was when this was drawn.
    val change = { edit: (AlarmConfig) -> AlarmConfig -> viewModel.updateAlarm(edit(viewModel.uiState.value.alarm)) }
    val alarm = state.alarm
    var editing by rememberSaveable { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(lang.t("Vekking", "Alarm") + " " + alarm.formattedTime, color = theme.primaryInk, modifier = Modifier.weight(1f))
        JunkieChip(lang.t("På", "On"), alarm.enabled, theme) { change { it.copy(enabled = !it.enabled) } }
        TextButton(onClick = { editing = !editing }) {
            Text(if (editing) lang.t("Ferdig", "Done") else lang.t("Endre", "Edit"), color = theme.accent)
        }
    }
    if (!editing) return
    AlarmTimeField(lang.t("Time", "Hour"), 0..23, theme) { h -> change { it.copy(hour = h) } }
    AlarmTimeField(lang.t("Minutt", "Minute"), 0..59, theme) { m -> change { it.copy(minute = m) } }
    ChoiceRow {
        state.savedStations.forEach { station ->
            JunkieChip(station.name, alarm.stationStreamUrl == station.streamUrl, theme) {
                change { it.copy(stationStreamUrl = station.streamUrl) }
            }
        }
    }
}

/**
 * A field for the alarm's hour or minute that passes on each typed number within the range. It
 * starts empty, so typing gives the new value; the alarm's line shows the time that is set.
 */
@Composable
private fun AlarmTimeField(label: String, range: IntRange, theme: JunkieTheme, onValue: (Int) -> Unit) {
    var text by rememberSaveable { mutableStateOf("") }
    JunkieTextField(text, { typed ->
        text = typed
        typed.toIntOrNull()?.takeIf { it in range }?.let(onValue)
    }, label, theme)
}

/*
 * The main screen: a header with the language toggle and theme picker, the tuner with its
 * transport, the error and roulette banners, the browser tabs and the active tab's contents, then
 * the roulette, sleep timer and alarm, with the Oi popup drawn over everything while it is shown.
 * It collects the view model's state and calls its actions; every text goes through AppLanguage.t
 * or BrowserTab.label.
 */
package no.obvaza.radiojunkie.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import no.obvaza.radiojunkie.R
import no.obvaza.radiojunkie.model.PlaybackStatus
import no.obvaza.radiojunkie.model.RadioStation

@Composable
fun RadioScreen(viewModel: RadioViewModel) {
    // Collection pauses while the lifecycle is below STARTED. Each new state recomposes the
    // screen.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val theme = state.theme
    val lang = state.language
    // The Box lets the Oi popup draw over the scrolling column.
    Box(Modifier.fillMaxSize().background(theme.canvasBackground)) {
        // One vertical scroll holds everything. Tab contents are plain rows, not lazy lists, so
        // every row of the active tab is composed.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = stringResource(R.string.app_name),
                    color = theme.primaryInk,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Black,
                    modifier = Modifier.weight(1f),
                )
                // The button shows the current language's short label and switches the language on
                // tap.
                TextButton(onClick = viewModel::toggleLanguage) {
                    Text(lang.shortLabel, color = theme.accent, fontFamily = FontFamily.Monospace)
                }
            }
            ChoiceRow {
                // One chip for each theme, and the chip that equals the current theme is marked.
                // All chips are drawn in the current theme's colours.
                JunkieTheme.entries.forEach { entry -> JunkieChip(entry.label, entry == theme, theme) { viewModel.selectTheme(entry) } }
            }

            TunerCard(
                theme = theme,
                station = state.currentStation,
                status = state.playbackStatus,
                liveArtist = state.liveArtist,
                liveSongTitle = state.liveSongTitle,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // While an episode plays, stepStation skips back 15 s and forward 30 s instead.
                val episode = state.currentEpisode != null
                val previous = if (episode) lang.t("15 s tilbake", "Back 15 s") else lang.t("Forrige", "Previous")
                // -1 steps back: to the previous station, or 15 s within an episode.
                AccentButton(previous, theme, Modifier.weight(1f)) { viewModel.stepStation(-1) }
                // togglePlay pauses a buffering player too, so connecting shows pause as well.
                val active = state.playbackStatus == PlaybackStatus.PLAYING || state.playbackStatus == PlaybackStatus.CONNECTING
                val playLabel = if (active) lang.t("Pause", "Pause") else lang.t("Spill", "Play")
                AccentButton(playLabel, theme, Modifier.weight(1f), onClick = viewModel::togglePlay)
                val next = if (episode) lang.t("30 s fram", "Forward 30 s") else lang.t("Neste", "Next")
                // +1 steps forward: to the next station, or 30 s within an episode.
                AccentButton(next, theme, Modifier.weight(1f)) { viewModel.stepStation(1) }
            }

            // The error banner comes first and closes through clearError. The roulette banner
            // closes on its own, and both can show at once.
            state.errorMessage?.let { Banner(it, state, viewModel::clearError) }
            state.rouletteBanner?.let { Banner(it, state, viewModel::dismissRouletteBanner) }

            // The selected index is the tab's ordinal, which matches the tabs below only because
            // they are drawn in BrowserTab.entries order.
            ScrollableTabRow(
                selectedTabIndex = state.activeTab.ordinal,
                containerColor = theme.panel,
                contentColor = theme.accent,
                edgePadding = 0.dp,
            ) {
                BrowserTab.entries.forEach { tab ->
                    Tab(
                        selected = tab == state.activeTab,
                        onClick = { viewModel.selectTab(tab) },
                        text = { Text(tab.label(lang)) },
                        unselectedContentColor = theme.secondaryInk,
                    )
                }
            }

            // Each tab maps to its content. LOCAL and POPULAR share DiscoveryResults, so both show
            // the same discovery results.
            when (state.activeTab) {
                BrowserTab.SAVED -> {
                    // Disabled while checkingHealth is set, so no second check can be started from
                    // here.
                    AccentButton(lang.t("Sjekk kanalene", "Check stations"), theme, enabled = !state.checkingHealth, onClick = viewModel::checkAllStationHealth)
                    // The saved stations are sorted by FavoritesFirst before state.filtered, so
                    // filtering keeps that order.
                    state.filtered(state.savedStations.sortedWith(FavoritesFirst())).forEach { station ->
                        val health = state.stationHealth[station.normalizedKey]?.let { healthLabel(it, lang) }
                        StationRow(station, state, viewModel, detail = health) {
                            // The heart is filled and in the accent colour for a favourite, and
                            // outlined otherwise.
                            IconButton(onClick = { viewModel.toggleFavorite(station) }) {
                                Icon(
                                    imageVector = if (station.isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                                    contentDescription = lang.t("Favoritt", "Favourite"),
                                    tint = if (station.isFavorite) theme.accent else theme.secondaryInk,
                                )
                            }
                            // Removes the station at once, with no confirmation step.
                            IconButton(onClick = { viewModel.removeStation(station) }) { StationRowDeleteIcon(theme) }
                        }
                    }
                }
                // The Oi stations are not passed through state.filtered.
                BrowserTab.OI -> state.punkStations.forEach { station -> SaveableStationRow(station, state, viewModel) }
                BrowserTab.LOCAL, BrowserTab.POPULAR -> DiscoveryResults(state, viewModel)
                BrowserTab.SEARCH -> SearchTab(state, viewModel)
                BrowserTab.CONCIERGE -> ConciergeTab(state, viewModel)
                BrowserTab.HISTORY -> HistoryTab(state, viewModel)
                BrowserTab.DISCOVERY -> DiscoveredTracksTab(state, viewModel)
                BrowserTab.PODCASTS -> PodcastsTab(state, viewModel)
            }
            // This section shows under every tab.
            RouletteSleepAndAlarm(state, viewModel)
        }

        // Drawn after the column inside the Box, so it sits on top until dismissOiPopup clears
        // showOiPopup.
        if (state.showOiPopup) OiPopupOverlay(onDismiss = viewModel::dismissOiPopup)
    }
}

/** A message on the secondary accent with a close button: the error, or where the roulette landed. */
@Composable
internal fun Banner(message: String, state: RadioUiState, onClose: () -> Unit) {
    // A rounded row on secondaryAccent. The message takes the free width and the close button sits
    // at the end.
    Row(
        modifier = Modifier.fillMaxWidth().background(state.theme.secondaryAccent, RoundedCornerShape(10.dp)).padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(message, color = state.theme.primaryInk, fontSize = 13.sp, modifier = Modifier.weight(1f))
        IconButton(onClick = onClose) {
            Icon(Icons.Default.Close, contentDescription = state.language.t("Lukk", "Close"), tint = state.theme.primaryInk)
        }
    }
}

/** A station row whose trailing toggle saves the station or removes it again. */
@Composable
internal fun SaveableStationRow(station: RadioStation, state: RadioUiState, viewModel: RadioViewModel) {
    // Read when the row is drawn. The tap acts on this value: it removes a saved station and adds
    // an unsaved one.
    val saved = viewModel.isSaved(station)
    StationRow(station, state, viewModel) {
        IconButton(onClick = { if (saved) viewModel.removeStation(station) else viewModel.addStation(station) }) {
            StationRowSaveIcon(isSaved = saved, theme = state.theme)
        }
    }
}

/**
 * A tappable row that plays its station; the current station is marked in the accent colour. A
 * detail, such as the station's health or when it was played, shows under the subtitle.
 */
@Composable
internal fun StationRow(
    station: RadioStation,
    state: RadioUiState,
    viewModel: RadioViewModel,
    detail: String? = null,
    actions: @Composable () -> Unit,
) {
    // Stations are compared by normalizedKey, so the same station coming from another list still
    // counts as current.
    val isCurrent = state.currentStation?.normalizedKey == station.normalizedKey
    // Tapping the row plays its station.
    ListRow(station.name, station.displaySubtitle, state.theme, isCurrent, detail, { viewModel.play(station) }, actions)
}

/**
 * A row with a title, a subtitle and an optional detail, marked in the accent colour while
 * current; with an onClick it is tappable, and the actions sit at its end.
 */
@Composable
internal fun ListRow(
    title: String,
    subtitle: String,
    theme: JunkieTheme,
    current: Boolean = false,
    detail: String? = null,
    onClick: (() -> Unit)? = null,
    actions: @Composable () -> Unit = {},
) {
    // The row can be selected and tapped only when onClick is given; otherwise it only displays.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(theme.panel, RoundedCornerShape(10.dp))
            .then(if (onClick != null) Modifier.selectable(selected = current, onClick = onClick) else Modifier)
            .padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text column takes all free width, which keeps the actions at the row's end.
        Column(Modifier.weight(1f).padding(vertical = 8.dp)) {
            // Kept to one line with an ellipsis. The current row's title is bold and in the accent
            // colour.
            Text(
                text = title,
                color = if (current) theme.accent else theme.primaryInk,
                fontWeight = if (current) FontWeight.Bold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = subtitle,
                color = theme.subduedInk,
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The detail line is drawn only when a detail is given.
            detail?.let { Text(it, color = theme.secondaryInk, fontSize = 11.sp) }
        }
        // The actions come after the text column, at the row's end.
        actions()
    }
}

/*
 * The contents of the browser tabs that find stations (local, popular, search with the Hi-Fi bar,
 * concierge) and of the history tab, with the small themed controls they share. Like the main
 * screen they read the UI state, call the view model's actions and pass every text through
 * AppLanguage.t.
 */
package no.obvaza.radiojunkie.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.DateFormat
import java.util.Date
import no.obvaza.radiojunkie.model.AudioCodecFilter
import no.obvaza.radiojunkie.model.HiFiFilter
import no.obvaza.radiojunkie.model.StationHealthRecord
import no.obvaza.radiojunkie.model.StationHealthStatus

/** LOCAL and POPULAR, and the results under SEARCH: a loading mark, the message and the filtered results. */
@Composable
internal fun DiscoveryResults(state: RadioUiState, viewModel: RadioViewModel) {
    // The bar shows above whatever results are already listed while new ones load.
    if (state.isLoadingDiscovery) LoadingBar(state.theme)
    // The message, when there is one, sits between the loading bar and the rows.
    state.discoveryMessage?.let { Text(it, color = state.theme.secondaryInk, fontSize = 13.sp) }
    // The results go through state.filtered first, so only the stations it keeps get a row. Each
    // row has a save toggle.
    state.filtered(state.discoveryResults).forEach { station -> SaveableStationRow(station, state, viewModel) }
}

/**
 * The three fields are read only when Find stations is pressed, so typing alone never starts a
 * search.
 */
@Composable
internal fun SearchTab(state: RadioUiState, viewModel: RadioViewModel) {
    val lang = state.language
    // rememberSaveable keeps each field's text when the activity is recreated.
    var query by rememberSaveable { mutableStateOf("") }
    var tag by rememberSaveable { mutableStateOf("") }
    var countryCode by rememberSaveable { mutableStateOf("") }
    JunkieTextField(query, { query = it }, lang.t("Navn", "Name"), state.theme)
    JunkieTextField(tag, { tag = it }, lang.t("Sjanger", "Tag"), state.theme)
    JunkieTextField(countryCode, { countryCode = it }, lang.t("Landkode", "Country code"), state.theme)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The texts go to search exactly as typed, empty ones included.
        AccentButton(lang.t("Finn kanaler", "Find stations"), state.theme) { viewModel.search(query, tag, countryCode) }
        // FLAC and Hi-Fi ignore the three fields.
        AccentButton("FLAC", state.theme, onClick = viewModel::fetchFlacStations)
        AccentButton("Hi-Fi", state.theme, onClick = viewModel::toggleHiFiBar)
    }
    // The bar shows only while showHiFiBar is set. Each of its chips sends a changed copy of the
    // filter to updateHiFiFilter.
    if (state.showHiFiBar) HiFiBar(state, viewModel::updateHiFiFilter)
    DiscoveryResults(state, viewModel)
}

/** Lossless only, the codec and the minimum bitrate; each choice replaces the filter. */
@Composable
private fun HiFiBar(state: RadioUiState, onChange: (HiFiFilter) -> Unit) {
    // Every chip builds its change from this filter as it stood when the bar was drawn.
    val filter = state.hifiFilter
    val lang = state.language
    ChoiceRow {
        // Flips losslessOnly and keeps the codec and the bitrate as they are.
        JunkieChip(lang.t("Kun tapsfri", "Lossless only"), filter.losslessOnly, state.theme) {
            onChange(filter.copy(losslessOnly = !filter.losslessOnly))
        }
    }
    ChoiceRow {
        // One chip for each codec entry; the chip whose codec equals the filter's is marked.
        AudioCodecFilter.entries.forEach { codec ->
            JunkieChip(codec.label, filter.codec == codec, state.theme) { onChange(filter.copy(codec = codec)) }
        }
    }
    ChoiceRow {
        // 0 stands for no minimum. Tapping 256, for example, sends minBitrate = 256 and marks that
        // chip. A minBitrate that is not in this list leaves no chip marked.
        listOf(0, 128, 256, 320).forEach { kbps ->
            val label = if (kbps == 0) lang.t("Ingen minstegrense", "No minimum") else "≥ $kbps kbps"
            JunkieChip(label, filter.minBitrate == kbps, state.theme) { onChange(filter.copy(minBitrate = kbps)) }
        }
    }
}

@Composable
internal fun ConciergeTab(state: RadioUiState, viewModel: RadioViewModel) {
    val lang = state.language
    // The prompt survives recreation and is sent only when Find radio is pressed.
    var prompt by rememberSaveable { mutableStateOf("") }
    JunkieTextField(prompt, { prompt = it }, lang.t("Hva vil du høre?", "What would you like to hear?"), state.theme)
    AccentButton(lang.t("Finn radio", "Find radio"), state.theme) { viewModel.runConcierge(prompt) }
    if (state.conciergeLoading) LoadingBar(state.theme)
    // The summary of the concierge's intent shows in the accent colour once there is one.
    state.conciergeIntent?.let { Text(it.summary, color = state.theme.accent, fontSize = 13.sp) }
    // Unlike the discovery results, these rows do not go through state.filtered.
    state.conciergeResults.forEach { station -> SaveableStationRow(station, state, viewModel) }
}

/** Newest first; tapping an entry plays its station again. */
@Composable
internal fun HistoryTab(state: RadioUiState, viewModel: RadioViewModel) {
    // Clearing is a single tap, with no confirmation step.
    AccentButton(state.language.t("Tøm historikk", "Clear history"), state.theme, onClick = viewModel::clearHistory)
    // A new formatter is built on each composition, with short date and time in the default
    // locale. For example, playedAtMillis becomes a short date and time.
    val format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
    // Rows follow the order of state.history. Each row plays its station on tap and has no
    // trailing actions.
    state.history.forEach { entry ->
        StationRow(entry.toStation(), state, viewModel, detail = format.format(Date(entry.playedAtMillis))) {}
    }
}

/** Status, latency and uptime, each as the record gives it. */
internal fun healthLabel(record: StationHealthRecord, lang: AppLanguage): String {
    // Every status gets its own label.
    val status = when (record.status) {
        StationHealthStatus.UNKNOWN -> lang.t("Ukjent", "Unknown")
        StationHealthStatus.CHECKING -> lang.t("Sjekker…", "Checking…")
        StationHealthStatus.ONLINE -> lang.t("Tilgjengelig", "Online")
        StationHealthStatus.DEGRADED -> lang.t("Treg", "Slow")
        StationHealthStatus.OFFLINE -> lang.t("Nede", "Offline")
    }
    // A null latency or uptime is dropped, not shown as empty. For example, ONLINE with 120 ms and
    // no uptime gives "Online · 120 ms" in English.
    return listOfNotNull(
        status,
        record.latencyMs?.let { "$it ms" },
        record.uptimePercent?.let { lang.t("oppetid $it %", "uptime $it%") },
    ).joinToString(" · ")
}

@Composable
internal fun LoadingBar(theme: JunkieTheme) = LinearProgressIndicator(Modifier.fillMaxWidth(), color = theme.accent)

@Composable
internal fun AccentButton(
    label: String,
    theme: JunkieTheme,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // The container takes the accent colour and the label takes accentButtonInk.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(containerColor = theme.accent, contentColor = theme.accentButtonInk),
    ) { Text(label) }
}

@Composable
internal fun JunkieChip(label: String, selected: Boolean, theme: JunkieTheme, onClick: () -> Unit) {
    // While selected, the chip fills with the accent colour. Unselected labels use secondaryInk.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label) },
        colors = FilterChipDefaults.filterChipColors(
            labelColor = theme.secondaryInk,
            selectedContainerColor = theme.accent,
            selectedLabelColor = theme.accentButtonInk,
        ),
    )
}

/** Chips that wrap onto more lines, so each stays reachable in the screen's one scroll. */
@Composable
internal fun ChoiceRow(content: @Composable () -> Unit) {
    // Items that do not fit the width wrap onto new lines, 8 dp apart.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { content() }
}

@Composable
internal fun JunkieTextField(value: String, onValueChange: (String) -> Unit, label: String, theme: JunkieTheme) {
    // Single line at full width. The border and label switch to the accent colour while focused.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = theme.primaryInk,
            unfocusedTextColor = theme.primaryInk,
            focusedBorderColor = theme.accent,
            unfocusedBorderColor = theme.subduedInk,
            focusedLabelColor = theme.accent,
            unfocusedLabelColor = theme.secondaryInk,
            cursorColor = theme.accent,
        ),
    )
}

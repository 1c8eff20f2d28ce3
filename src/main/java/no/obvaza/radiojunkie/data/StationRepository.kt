/*
 * Stores the app's saved stations, listening history, theme, language, discovered tracks and alarm
 * settings in one private SharedPreferences file, with lists and the alarm kept as JSON strings.
 * Nothing is cached in memory: each load reads the preference again and decodes it, and a missing
 * or undecodable value falls back to a default such as the preset stations, an empty list or a
 * default AlarmConfig. Writes use apply, so they return before the disk write finishes. findByUrl
 * uses the station and history loaders to resolve a stream URL back to a station.
 */
package no.obvaza.radiojunkie.data

import android.content.Context
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import no.obvaza.radiojunkie.model.AlarmConfig
import no.obvaza.radiojunkie.model.DiscoveredTrack
import no.obvaza.radiojunkie.model.HistoryEntry
import no.obvaza.radiojunkie.model.RadioStation
import no.obvaza.radiojunkie.model.StationPresets

class StationRepository(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("radio_junkie_prefs", Context.MODE_PRIVATE)
    /**
     * ignoreUnknownKeys lets stored JSON with fields the model classes lack still decode, and
     * encodeDefaults writes default-valued fields too.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    companion object {
        /**
         * Each key names one preference entry, so renaming a key leaves values stored under the
         * old name unread.
         */
        private const val KEY_STATIONS = "saved_stations_v1"
        private const val KEY_HISTORY = "history_v1"
        private const val KEY_THEME = "selected_theme_v1"
        private const val KEY_LANGUAGE = "selected_language_v1"
        private const val KEY_DISCOVERED = "discovered_tracks_v1"
        private const val KEY_ALARM = "alarm_config_v1"
    }

    fun loadSavedStations(): List<RadioStation> {
        val raw = prefs.getString(KEY_STATIONS, null)
        // On first run or a blank value the presets are written back, so later loads read them
        // from storage; an undecodable value also returns the presets but leaves the stored text
        // unchanged.
        if (raw.isNullOrBlank()) {
            saveStations(StationPresets.defaultStations)
            return StationPresets.defaultStations
        }
        return runCatching { json.decodeFromString<List<RadioStation>>(raw) }.getOrDefault(StationPresets.defaultStations)
    }

    fun saveStations(stations: List<RadioStation>) {
        prefs.edit().putString(KEY_STATIONS, json.encodeToString(stations)).apply()
    }

    fun loadHistory(): List<HistoryEntry> {
        val raw = prefs.getString(KEY_HISTORY, null) ?: return emptyList()
        return runCatching { json.decodeFromString<List<HistoryEntry>>(raw) }.getOrDefault(emptyList())
    }

    fun addHistory(station: RadioStation): List<HistoryEntry> {
        // Drops any earlier entry whose URL matches ignoring case, so replaying a station moves it
        // to the front instead of duplicating it.
        val current = loadHistory().filterNot { it.streamUrl.equals(station.streamUrl, ignoreCase = true) }
        // Newest first, capped at 50: with 50 stored entries and a new URL, the oldest entry falls
        // off.
        val next = (listOf(
            HistoryEntry(
                stationName = station.name,
                streamUrl = station.streamUrl,
                country = station.country,
                tags = station.tags,
                codec = station.codec,
                bitrate = station.bitrate
            )
        ) + current).take(50)
        prefs.edit().putString(KEY_HISTORY, json.encodeToString(next)).apply()
        return next
    }

    fun clearHistory() {
        prefs.edit().remove(KEY_HISTORY).apply()
    }

    /**
     * Falls back to "walnut" when no theme is stored; the elvis only satisfies the nullable return
     * type.
     */
    fun loadThemeId(): String = prefs.getString(KEY_THEME, "walnut") ?: "walnut"

    fun saveThemeId(id: String) {
        prefs.edit().putString(KEY_THEME, id).apply()
    }

    /**
     * Null means no language has been chosen yet.
     */
    fun loadLanguageCode(): String? = prefs.getString(KEY_LANGUAGE, null)

    fun saveLanguageCode(code: String) {
        prefs.edit().putString(KEY_LANGUAGE, code).apply()
    }

    fun loadDiscoveredTracks(): List<DiscoveredTrack> {
        val raw = prefs.getString(KEY_DISCOVERED, null) ?: return emptyList()
        return runCatching { json.decodeFromString<List<DiscoveredTrack>>(raw) }.getOrDefault(emptyList())
    }

    fun saveDiscoveredTracks(tracks: List<DiscoveredTrack>) {
        prefs.edit().putString(KEY_DISCOVERED, json.encodeToString(tracks)).apply()
    }

    fun loadAlarmConfig(): AlarmConfig {
        val raw = prefs.getString(KEY_ALARM, null) ?: return AlarmConfig()
        return runCatching { json.decodeFromString<AlarmConfig>(raw) }.getOrDefault(AlarmConfig())
    }

    fun saveAlarmConfig(config: AlarmConfig) {
        prefs.edit().putString(KEY_ALARM, json.encodeToString(config)).apply()
    }

    fun findByUrl(url: String): RadioStation? {
        // The needle is only trimmed and lowercased, so normalizedKey must be in that same form to
        // match; the search tries saved stations, then punk presets, then history.
        val needle = url.trim().lowercase()
        return loadSavedStations().firstOrNull { it.normalizedKey == needle }
            ?: StationPresets.punkStations.firstOrNull { it.normalizedKey == needle }
            ?: loadHistory().firstOrNull { it.streamUrl.trim().lowercase() == needle }?.toStation()
    }
}

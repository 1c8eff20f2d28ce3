/*
 * Checks a RadioStation's codec string and then its bitrate against the filter settings, rejecting
 * on the first failed check; isActive is true when any setting differs from its default.
 */
package no.obvaza.radiojunkie.model

/** Filter applied to the station list for high-fidelity stations. */
data class HiFiFilter(
    val losslessOnly: Boolean = false,
    val codec: AudioCodecFilter = AudioCodecFilter.ALL,
    val minBitrate: Int = 0, // 0 = no minimum
) {
    val isActive: Boolean get() = losslessOnly || codec != AudioCodecFilter.ALL || minBitrate > 0

    fun matches(station: RadioStation): Boolean {
        // Codec checks are uppercase substring matches, so "audio/flac" counts as FLAC.
        val c = station.codec.uppercase()
        if (losslessOnly) {
            val lossless = c.contains("FLAC") || c.contains("ALAC") || c.contains("WAV")
            if (!lossless) return false
        }
        when (codec) {
            AudioCodecFilter.ALL -> Unit
            AudioCodecFilter.FLAC -> if (!c.contains("FLAC")) return false
            AudioCodecFilter.AAC -> if (!c.contains("AAC")) return false
            AudioCodecFilter.MP3 -> if (!c.contains("MP3")) return false
            // The OGG choice also accepts Opus streams.
            AudioCodecFilter.OGG -> if (!c.contains("OGG") && !c.contains("OPUS")) return false
        }
        // Known bitrates under the minimum fail, for example 128 with minBitrate 320, while 0
        // falls through.
        if (minBitrate > 0 && station.bitrate in 1 until minBitrate) return false
        // With a minimum set, an unknown bitrate (0) only passes for FLAC stations
        return minBitrate <= 0 || station.bitrate != 0 || c.contains("FLAC")
    }
}

/*
 * Checks two pure rules without an Android runtime. HiFiFilter matches stations by codec and then
 * bitrate. TrackMetadataParser splits a stream's title string into artist and title.
 */
package no.obvaza.radiojunkie.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StationRulesTest {
    /**
     * Only the codec and bitrate vary between the stations these checks build.
     */
    private fun station(codec: String, bitrate: Int) =
        RadioStation(name = "S", streamUrl = "u", codec = codec, bitrateKbps = bitrate)

    @Test
    fun hiFiFilterChecksCodecThenBitrate() {
        assertFalse(HiFiFilter().isActive)
        // A default filter is inactive and accepts even a 64 kbps MP3.
        assertTrue(HiFiFilter().matches(station("MP3", 64)))
        // "audio/flac" must count as lossless, so MIME-style codec names are matched too.
        assertTrue(HiFiFilter(losslessOnly = true).matches(station("audio/flac", 0)))
        assertFalse(HiFiFilter(losslessOnly = true).matches(station("MP3", 320)))
        // Opus must fall under the OGG codec filter.
        assertTrue(HiFiFilter(codec = AudioCodecFilter.OGG).matches(station("Opus", 96)))
        assertFalse(HiFiFilter(codec = AudioCodecFilter.AAC).matches(station("MP3", 320)))
        assertFalse(HiFiFilter(minBitrate = 320).matches(station("MP3", 128)))
        // A bitrate of zero fails the minimum for MP3, yet FLAC at zero passes below, so lossless
        // stations skip the bitrate check.
        assertFalse(HiFiFilter(minBitrate = 320).matches(station("MP3", 0)))
        assertTrue(HiFiFilter(minBitrate = 320).matches(station("FLAC", 0)))
    }

    @Test
    fun trackMetadataParserSplitsArtistAndTitle() {
        assertEquals(TrackMetadataParser.ParsedTrack("A", "B"), TrackMetadataParser.parse("Morning: A - B"))
        // Only the first " - " splits the string; the rest stays in the title.
        assertEquals(TrackMetadataParser.ParsedTrack("A", "B - C"), TrackMetadataParser.parse(" A - B - C "))
        // In the comma form, the title comes first and the artist second.
        assertEquals(TrackMetadataParser.ParsedTrack("Artist", "Title"), TrackMetadataParser.parse("Title, Artist"))
        // A colon with nothing before it is not dropped as a prefix the way "Morning: " is above.
        // The en dash splits like a hyphen.
        assertEquals(TrackMetadataParser.ParsedTrack(": A", "B"), TrackMetadataParser.parse(": A – B"))
        // A colon after the separator stays inside the title.
        assertEquals(TrackMetadataParser.ParsedTrack("A", "B: Live"), TrackMetadataParser.parse("A - B: Live"))
        val plain = TrackMetadataParser.parse("Just talk")
        assertNull(plain.artist)
        assertEquals("Just talk", plain.title)
        // Blank input gives an empty title, not null, and no artist.
        assertEquals(TrackMetadataParser.ParsedTrack(null, ""), TrackMetadataParser.parse("   "))
    }
}

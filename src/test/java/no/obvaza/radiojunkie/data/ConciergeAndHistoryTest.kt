/*
 * Checks two pieces of data logic under Robolectric. ConciergeEngine turns a free-text prompt into
 * a search intent and scores stations against that intent. StationRepository keeps the play
 * history. The concierge checks need no Android. The history test builds the repository on the
 * Robolectric application, so its stored history belongs to that test's app.
 */
package no.obvaza.radiojunkie.data

import org.robolectric.RuntimeEnvironment
import no.obvaza.radiojunkie.model.RadioStation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConciergeAndHistoryTest {

    @Test
    fun conciergeParsesPromptAndScoresStations() {
        // This one prompt sets the country, genre, decade and both flags, so a single parse covers
        // each field the engine reads from a sentence.
        val intent = ConciergeEngine.parse("Norsk prog rock fra 70-tall, bare musikk i FLAC")
        assertEquals("NO", intent.countryCode)
        assertEquals(listOf("progressive rock"), intent.genres)
        assertEquals("70s", intent.decade)
        assertTrue(intent.avoidTalk && intent.preferHiFi)
        assertEquals(listOf("lofi", "ambient"), ConciergeEngine.parse("chillhop").genres)
        assertEquals("Generelt søk", ConciergeEngine.parse("noe fint").summary)

        val jazz = ConciergeEngine.parse("jazz hifi")
        val flacJazz = RadioStation(name = "Jazz", streamUrl = "u", tags = "jazz", codec = "FLAC", bitrateKbps = 320)
        // A 320 kbps FLAC jazz station against a "jazz hifi" intent must score exactly 110, so
        // changing any scoring weight shows up here.
        assertEquals(110, ConciergeEngine.score(flacJazz, jazz))
        val talk = RadioStation(name = "News", streamUrl = "u", tags = "talk")
        assertEquals(-50, ConciergeEngine.score(talk, ConciergeEngine.parse("uten prat")))
    }

    @Test
    fun historyMovesReplayedStationToFrontAndCapsAtFifty() {
        val repository = StationRepository(RuntimeEnvironment.getApplication())
        // The 51 distinct stations already pass the cap of fifty before the replay below.
        repeat(51) { repository.addHistory(RadioStation(name = "S$it", streamUrl = "https://s/$it")) }
        val station = RadioStation(name = "Back", streamUrl = "https://S/3", codec = "AAC", bitrateKbps = 96)
        val history = repository.addHistory(station)
        assertEquals(50, history.size)
        assertEquals(1, history.count { it.streamUrl.equals("https://s/3", ignoreCase = true) })
        assertEquals(history, repository.loadHistory())
        val back = history.first().toStation()
        assertEquals(listOf("Back", "https://S/3", "AAC", "96"), listOf(back.name, back.streamUrl, back.codec, back.bitrate.toString()))
        // S0 is the oldest entry, so it is the one the cap of fifty drops.
        assertTrue(history.none { it.stationName == "S0" })
    }
}

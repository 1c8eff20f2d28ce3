/*
 * Exercises the app's network clients against the local servers named in the class comment:
 * RadioBrowserClient, PodcastClient, DirectTrackLinkResolver and StationHealthChecker. The
 * expected names, counts and URLs come from those servers' fixed data. The suspending clients run
 * inside runBlocking, and the link resolver is called directly. Each test only reads from the
 * servers, so the tests can run in any order.
 */
package no.obvaza.radiojunkie.data

import java.util.Locale
import kotlinx.coroutines.runBlocking
import no.obvaza.radiojunkie.model.DirectTrackLinkResolver
import no.obvaza.radiojunkie.model.DiscoveredTrack
import no.obvaza.radiojunkie.model.RadioStation
import no.obvaza.radiojunkie.model.StationHealthStatus
import no.obvaza.radiojunkie.model.StreamingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's clients against the stand-ins of stubs/standin.py, which .ci/run starts. */
@RunWith(RobolectricTestRunner::class)
class OnlineClientsTest {

    @Test
    fun radioBrowserSearchesByNameTagAndCountry() = runBlocking {
        // The spaces around the query must be trimmed before the name search.
        assertEquals(listOf("Brooklyn Jazz Club"), RadioBrowserClient.search(query = " brooklyn ").map { it.name })
        val punk = RadioBrowserClient.search(tag = "punk")
        // The expected order is the order the client returns, not an alphabetical one, so a change
        // in sorting shows up here.
        assertEquals(listOf("London Punk 77", "Hamburg Punkrock", "Oslo Punk Radio"), punk.map { it.name })
        // A lower-case country code must still match the Swedish stations.
        assertEquals(listOf("Göteborg Metal", "Stockholm Soul"), RadioBrowserClient.search(countryCode = "se").map { it.name })
    }

    @Test
    fun localAndPopularDropDeadAndDuplicateStationsAndCutTags() = runBlocking {
        val local = RadioBrowserClient.loadByCountry(Locale.getDefault().country)
        // The local list below holds only for a US default locale. Asserting the locale first
        // makes a different runner locale fail here, before the list comparison.
        assertEquals("US", Locale.getDefault().country)
        assertEquals(listOf("Lofi Study Beats", "Brooklyn Jazz Club", "Talk Radio 24", "Motor City Soul", "Hi-Fi Classical USA", "Desert Ambient"), local.map { it.name })
        // Tags are compared as the single comma-joined string the client produces.
        assertEquals("lofi, chillhop, beats", local.first().tags)
        assertEquals("https://streams.radio-junkie.test/desert-ambient", local.last().streamUrl)

        val popular = RadioBrowserClient.fetchPopular()
        // 26 is the count expected after dead and duplicate stations are dropped; the four names
        // below must be among those removed.
        assertEquals(26, popular.size)
        assertEquals("Lofi Study Beats", popular.first().name)
        assertTrue(popular.none { it.name in listOf("Stavanger Soul (mirror)", "Seattle Grunge", "Tromsø Ambient", "Malmö Reggae") })
    }

    @Test
    fun podcastSearchAndEpisodes() = runBlocking {
        // single fails if the trimmed query finds no show or more than one.
        val show = PodcastClient.searchShows(" jazz history ").single()
        assertEquals("Marcus Bell", show.creator)
        val episodes = PodcastClient.fetchEpisodes(show)
        assertEquals(listOf("Bebop Begins", "Cool Jazz", "Free Jazz"), episodes.map { it.title })
        val first = episodes.first()
        assertTrue(first.audioUrl.startsWith("https://feeds.radio-junkie.test/episode/"))
        // Only the length of the publication date is fixed, not its value.
        assertEquals(16, first.pubDate.length)
        assertEquals(listOf("Jazz History Hour", "00:01:00"), listOf(first.showTitle, first.duration))
        // The curated show is looked up by id, so a renamed or removed id makes first throw.
        assertEquals(2, PodcastClient.fetchEpisodes(PodcastClient.curatedShows.first { it.id == "darknet-diaries" }).size)
    }

    @Test
    fun trackLinksResolveThroughItunesAndSongLink() {
        val track = DiscoveredTrack(artist = "Aurora Lane", title = "Northern Static (Live)", stationName = "Fjord Jazz")
        // The expected links carry no "(Live)" part, so the resolver must find the track despite
        // that suffix in the title.
        assertEquals("https://music.apple.com/us/album/northern-static/1440811003?i=1440811003", DirectTrackLinkResolver.resolveDirectUrl(track, StreamingService.APPLE_MUSIC))
        assertEquals("https://open.spotify.com/track/7aUrLnNoRtHStatic00c3", DirectTrackLinkResolver.resolveDirectUrl(track, StreamingService.SPOTIFY))
        // An empty artist must give no link at all, so the result is null.
        assertNull(DirectTrackLinkResolver.resolveDirectUrl(DiscoveredTrack(artist = "", title = "Ukjent", stationName = "X"), StreamingService.TIDAL))
    }

    @Test
    fun healthCheckMarksServedStreamOnlineAndUnservedPortOffline() = runBlocking {
        val online = StationHealthChecker.check(RadioStation(name = "Brooklyn", streamUrl = "https://streams.radio-junkie.test/brooklyn-jazz"), null)
        assertEquals(StationHealthStatus.ONLINE, online.status)
        assertTrue(online.latencyMs != null)
        // Nothing is expected to answer on localhost port 1. Passing the previous result carries
        // the counts over, giving two checks in total, one success and no latency for the failed
        // check.
        val offline = StationHealthChecker.check(RadioStation(name = "Nobody", streamUrl = "http://localhost:1/none"), online)
        assertEquals(StationHealthStatus.OFFLINE, offline.status)
        assertEquals(listOf(null, 2, 1), listOf(offline.latencyMs, offline.checksTotal, offline.checksSucceeded))
    }
}

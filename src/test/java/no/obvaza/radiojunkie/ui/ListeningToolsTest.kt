/*
 * Runs the listening tools on the real screen: saving live tracks and opening their links,
 * podcasts, roulette, the sleep timer and the alarm. Besides screen text, most checks read
 * RadioUiState straight from the view model through state. Timed features are moved forward with
 * idle, which advances only the main looper's simulated clock. The alarm test also shifts the
 * default time zone because its watcher reads the wall clock, and it restores the zone in finally.
 */
package no.obvaza.radiojunkie.ui

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.time.Duration
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import no.obvaza.radiojunkie.model.DiscoveredTrack
import no.obvaza.radiojunkie.model.PlaybackStatus
import no.obvaza.radiojunkie.model.StationPresets
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Discovered tracks, podcasts, roulette, sleep timer and alarm, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class ListeningToolsTest : ScreenTest() {
    /**
     * Each read fetches the activity's view model anew and returns its current state, so
     * successive reads see new values, not an earlier snapshot.
     */
    private val state: RadioUiState
        get() {
            // lateinit is needed because the value is set inside the onActivity lambda, which runs
            // before onActivity returns.
            lateinit var viewModel: RadioViewModel
            scenario.onActivity { viewModel = ViewModelProvider(it)[RadioViewModel::class.java] }
            return viewModel.uiState.value
        }

    /**
     * Only the simulated clock moves; real time doesn't pass, so network work is not waited for.
     */
    private fun idle(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    /** Plays the first saved station until its live track shows, saves that track and pauses. */
    private fun saveLiveTrack(): DiscoveredTrack {
        tap("Play")
        // Polls the state until the stream has given a live title.
        waitFor { state.liveSongTitle != null }
        tap(BrowserTab.DISCOVERY.labelEn)
        tap("Save current track")
        // Paused, the stream gives no next title between the saves.
        tap("Pause")
        // The tuner shows the live track too; only a saved track has the streaming buttons.
        waitForText("Spotify")
        // single fails if the track was saved twice or not at all.
        return state.discoveredTracks.single()
    }

    @Test
    fun liveTrackIsSavedOnceAndRemoved() {
        tap(BrowserTab.DISCOVERY.labelEn)
        tap("Save current track")
        // With nothing playing, saving shows this message and stores nothing.
        waitForText("No track is playing now.")

        val track = saveLiveTrack()
        assertEquals(StationPresets.defaultStations.first().name, track.stationName)
        tap("Save current track")
        // A second save of the same track is refused, so the count stays at one.
        waitForText("This track is already saved.")
        assertEquals(1, state.discoveredTracks.size)

        // The semantics action clicks the icon described "Fjern" without needing a touch.
        compose.onNodeWithContentDescription("Fjern").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("Spotify").assertDoesNotExist()
        assertEquals(emptyList<DiscoveredTrack>(), state.discoveredTracks)
    }

    @Test
    fun spotifyButtonOpensTheTracksLink() {
        val track = saveLiveTrack()
        // The saved title picks its song from the same file to get the expected Spotify id; single
        // fails if two songs share that title.
        val song = Json.parseToJsonElement(File("stubs/songs.json").readText()).jsonArray.map { it.jsonObject }
            .single { it["title"]!!.jsonPrimitive.content == track.title }
        tap("Spotify")
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Waits until an activity start has been recorded before taking it.
        waitFor { app.peekNextStartedActivity() != null }
        val intent = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://open.spotify.com/track/${song["spotify"]!!.jsonPrimitive.content}", intent.dataString)
    }

    @Test
    fun podcastSearchOpensAShowAndPlaysAnEpisode() {
        tap(BrowserTab.PODCASTS.labelEn)
        compose.onNodeWithText("Search podcasts").performTextInput("radio nerds")
        tap("Find podcasts")
        waitForText("Radio Nerds Weekly")
        compose.onNodeWithText("Oppdatert").assertDoesNotExist()

        tap("Radio Nerds Weekly")
        waitForText("Inside an Icecast Server")
        tap("How FM Works")
        // The seek buttons show once an episode is playing.
        waitForText("Back 15 s")
        compose.onNodeWithText("Forward 30 s").assertExists()
        assertEquals("How FM Works", state.currentEpisode?.title)

        // Back returns from the episode list to the search results.
        tap("Back")
        waitForText("Radio Nerds Weekly")
    }

    @Test
    fun roulettePlaysAStationAndShowsTheBanner() {
        tap("Radio Roulette")
        waitForText("Radio Roulette landet i", substring = true)
        // The !! fails the test if roulette left no current station.
        val station = state.currentStation!!
        // The banner text ends with the chosen station's name.
        compose.onNodeWithText("— ${station.name}!", substring = true).assertExists()
        waitForText("ON AIR")

        compose.onNodeWithContentDescription("Close").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("Radio Roulette landet i", substring = true).assertDoesNotExist()
    }

    @Test
    fun sleepTimerCountsDownAndPausesAtZero() {
        tap("Play")
        waitForText("ON AIR")
        tap("15 min")
        // The timer starts at 15:00; ten simulated seconds later it must read 14:50.
        waitForText("Sleep timer · 15:00")
        idle(Duration.ofSeconds(10))
        waitForText("Sleep timer · 14:50")

        // The remaining 900 − 10 = 890 seconds bring the timer to zero, which pauses playback and
        // shows "KLAR".
        idle(Duration.ofSeconds(15 * 60 - 10))
        waitForText("KLAR")
        // The exact text "Sleep timer", with no countdown, must remain after the timer ends.
        compose.onNodeWithText("Sleep timer").assertExists()
        compose.onNodeWithText("Play").assertExists()
    }

    @Test
    fun alarmForTheNextMinutePlaysItsStation() {
        // The fourth default station is the one the alarm must play.
        val station = StationPresets.defaultStations[3]
        // The start of the next minute: at 10:41:23 this gives 10:42:00.
        val next = Calendar.getInstance().apply {
            add(Calendar.MINUTE, 1)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // The discovered tab lists no stations, so the station's name is only on its alarm chip.
        tap(BrowserTab.DISCOVERY.labelEn)
        tap("Edit")
        // Hour and minute are typed unpadded, such as 9 and 5, while the label checked below must
        // read "Alarm 09:05".
        compose.onNodeWithText("Hour").performTextInput("${next.get(Calendar.HOUR_OF_DAY)}")
        compose.onNodeWithText("Minute").performTextInput("${next.get(Calendar.MINUTE)}")
        tap(station.name)
        tap("On")
        waitForText("Alarm %02d:%02d".format(next.get(Calendar.HOUR_OF_DAY), next.get(Calendar.MINUTE)))
        idle(Duration.ofSeconds(15))
        // Fifteen simulated seconds, still before the alarm minute on the wall clock, leave
        // playback idle.
        assertEquals(PlaybackStatus.IDLE, state.playbackStatus)

        // The watcher reads the wall clock; a zone 20 s past the next minute's start moves it on.
        val zone = TimeZone.getDefault()
        fun moveClock(days: Int) {
            // ahead is the gap from now to 20 s past the alarm minute, plus whole days. For
            // example, now 10:41:23 and next 10:42:00 give 37 s + 20 s = 57,000 ms for day 0.
            val ahead = next.timeInMillis - System.currentTimeMillis() + 20_000 + days * 86_400_000L
            // Adding ahead to the current offset makes local time read 20 s into the alarm minute.
            // A day plus about a minute fits well within Int, so toInt keeps the value.
            TimeZone.setDefault(SimpleTimeZone(zone.getOffset(System.currentTimeMillis()) + ahead.toInt(), "ahead"))
        }
        moveClock(0)
        try {
            // Simulated time lets the watcher run again and see the shifted clock.
            idle(Duration.ofSeconds(15))
            waitForText("ON AIR")
            assertEquals(station, state.currentStation)
            // The same minute on the next day plays the station again.
            tap("Pause")
            waitForText("KLAR")
            // One more day puts local time in the same minute on the following day.
            moveClock(1)
            idle(Duration.ofSeconds(15))
            waitForText("ON AIR")
        } finally {
            // Restoring the zone in finally, even after a failed wait, gives later tests the real
            // local time.
            TimeZone.setDefault(zone)
        }
    }
}

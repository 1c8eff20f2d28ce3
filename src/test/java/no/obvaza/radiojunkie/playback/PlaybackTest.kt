/*
 * Drives playback through the real RadioLibraryService, both from the screen and through a media3
 * MediaBrowser. It builds on ScreenTest, whose compose rule, activity scenario and waitFor and
 * waitForText helpers let each test poll until the streams have moved on. Which song is live at a
 * given moment is not fixed, so the live-title check accepts any title listed in stubs/songs.json.
 */
package no.obvaza.radiojunkie.playback

import android.content.ComponentName
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaBrowser
import androidx.media3.session.SessionToken
import java.io.File
import java.util.concurrent.Future
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import no.obvaza.radiojunkie.model.RadioStation
import no.obvaza.radiojunkie.model.StationPresets
import no.obvaza.radiojunkie.ui.RadioViewModel
import no.obvaza.radiojunkie.ui.ScreenTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Playback through RadioLibraryService against the stand-in's streams. */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest : ScreenTest() {
    /**
     * Each song becomes "artist — title" with an em dash, the form the screen must show. A song
     * missing either field makes the class fail on load.
     */
    private val liveTitles = Json.parseToJsonElement(File("stubs/songs.json").readText()).jsonArray
        .map { it.jsonObject }.map { "${it["artist"]!!.jsonPrimitive.content} — ${it["title"]!!.jsonPrimitive.content}" }

    /**
     * Polls with waitFor until the future is done, so the final get returns without blocking.
     */
    private fun <T> await(future: Future<T>): T {
        waitFor { future.isDone }
        return future.get()
    }

    @Test
    fun savedStationPlaysWithItsLiveTitleAndPauses() {
        compose.onNodeWithText("NRK P3").performScrollTo().performClick()
        // "ON AIR" shows once playback starts; the next wait then needs any of the live titles on
        // screen.
        waitForText("ON AIR")
        waitFor { liveTitles.any { compose.onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty() } }
        compose.onNodeWithText("Pause").performClick()
        // "KLAR" is the status shown after pausing.
        waitForText("KLAR")
        compose.onNodeWithText("Play").assertExists()
    }

    @Test
    fun deadStreamShowsTheError() {
        scenario.onActivity {
            // The view model is taken through the activity, so the test plays on the same instance
            // the screen observes.
            ViewModelProvider(it)[RadioViewModel::class.java].play(RadioStation(name = "Dead FM", streamUrl = "https://dead.example/stream"))
        }
        waitForText("FEIL")
        // Only the start of the error text is matched, not the specific IO error name that follows
        // it.
        compose.onNodeWithText("Kunne ikke spille av strømmen (ERROR_CODE_IO_", substring = true).assertExists()
    }

    @Test
    fun browserListsSavedStationsAndPlaysOneByItsId() {
        val app = RuntimeEnvironment.getApplication()
        val browser = await(MediaBrowser.Builder(app, SessionToken(app, ComponentName(app, RadioLibraryService::class.java))).buildAsync())
        val root = await(browser.getLibraryRoot(null)).value!!
        val children = await(browser.getChildren(root.mediaId, 0, 100, null)).value!!
        // The root's children must be the default stations in their order, each with the media id
        // "station:" followed by its stream URL.
        assertEquals(StationPresets.defaultStations.map { "station:${it.streamUrl}" }, children.map { it.mediaId })
        assertTrue(children.all { it.mediaMetadata.isPlayable == true })

        // The item carries only a media id and no URI, so the service must find the stream from
        // that id.
        browser.setMediaItem(MediaItem.Builder().setMediaId(children[5].mediaId).build())
        browser.prepare()
        browser.play()
        // Both conditions are needed, since STATE_READY alone also holds while paused.
        waitFor { browser.playbackState == Player.STATE_READY && browser.isPlaying }
        waitForText("ON AIR")
        assertEquals(children[5].mediaId, browser.currentMediaItem?.mediaId)
        browser.release()
    }
}

/*
 * Runs the station-finding tabs on the real screen against the Radio Browser data. It covers
 * local, popular, search with tag and codec filters, the concierge, the health check and the
 * history. Each test switches tabs by tapping BrowserTab's English labels. It waits for a known
 * station name before checking rows, so the list has loaded. stationRows counts only station rows,
 * so tabs and chips with the same text don't affect the counts.
 */
package no.obvaza.radiojunkie.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import no.obvaza.radiojunkie.model.RadioStation
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The tabs that find stations, the health check and the history, against the stand-in's Radio Browser. */
@RunWith(RobolectricTestRunner::class)
class FindStationsTest : ScreenTest() {
    /** Station rows are the selectable nodes without a role; tabs and chips have one. */
    private fun stationRows() = compose.onAllNodes(isSelectable() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Role)).fetchSemanticsNodes().size

    @Test
    fun localListsTheDeviceCountrysStations() {
        tap(BrowserTab.LOCAL.labelEn)
        // Waiting on one name lets the network load finish before the rows are checked.
        waitForText("Brooklyn Jazz Club")
        row("Lofi Study Beats").assertExists()
        // Fjord Jazz must not be in the device country's list.
        row("Fjord Jazz").assertDoesNotExist()
    }

    @Test
    fun popularListsTheMostPlayedStations() {
        tap(BrowserTab.POPULAR.labelEn)
        waitForText("Berlin Techno")
        row("Tokyo J-Pop Station").assertExists()
    }

    @Test
    fun searchByTagListsMatchesAndAnEmptyResultSaysSo() {
        tap(BrowserTab.SEARCH.labelEn)
        // The field is found by its "Tag" label.
        compose.onNodeWithText("Tag").performTextInput("jazz")
        tap("Find stations")
        waitForText("Paris Jazz Manouche")
        row("Fjord Jazz").assertExists()
        row("Berlin Techno").assertDoesNotExist()

        // Replacement clears "jazz" first; performTextInput would add to it instead.
        compose.onNodeWithText("Tag").performTextReplacement("polka")
        tap("Find stations")
        // This message shows when the search returns no stations.
        waitForText("Fant ingen kanaler for dette søket.")
        row("Fjord Jazz").assertDoesNotExist()
    }

    @Test
    fun flacFillsTheSearchTabAndTheCodecFilterNarrowsIt() {
        tap(BrowserTab.SEARCH.labelEn)
        // Tapping the FLAC chip alone must fill the list, with no search needed.
        tap("FLAC")
        waitForText("Trondheim Lossless")
        row("BBC Style Lossless").assertExists()

        compose.onNodeWithText("Tag").performTextInput("classical")
        tap("Find stations")
        // Trondheim Lossless disappearing shows that the tag search has replaced the FLAC list.
        waitFor { compose.onAllNodes(hasText("Trondheim Lossless")).fetchSemanticsNodes().isEmpty() }
        row("Köln Klassik FLAC").assertExists()
        row("Nordlys Klassisk").assertDoesNotExist()

        // After Hi-Fi and then AAC, the AAC classical station shows and the FLAC one doesn't, so
        // the codec filter narrows the loaded results.
        tap("Hi-Fi")
        tap("AAC")
        row("Nordlys Klassisk").assertExists()
        row("Köln Klassik FLAC").assertDoesNotExist()
    }

    @Test
    fun conciergeShowsTheSummaryAndResultsAndIgnoresABlankPrompt() {
        tap(BrowserTab.CONCIERGE.labelEn)
        tap("Find radio")
        // waitForIdle is used instead of waitForText, because a blank prompt must show nothing to
        // wait for.
        compose.waitForIdle()
        compose.onNodeWithText("Generelt søk").assertDoesNotExist()
        // check throws IllegalStateException rather than an assertion error, but it fails the test
        // just the same.
        check(stationRows() == 0)

        compose.onNodeWithText("What would you like to hear?").performTextInput("norsk jazz")
        tap("Find radio")
        // "norsk jazz" must give country Norway and genre jazz in the summary line.
        waitForText("Land: Norge · Sjanger: jazz")
        row("Fjord Jazz").assertExists()
        row("Brooklyn Jazz Club").assertDoesNotExist()
    }

    @Test
    fun healthCheckMarksServedStationsOnlineAndUnservedOffline() {
        // Adds a station whose host is not expected to answer, so the check yields one offline row
        // alongside the presets.
        scenario.onActivity {
            ViewModelProvider(it)[RadioViewModel::class.java]
                .addStation(RadioStation(name = "Gone FM", streamUrl = "https://gone.radio-junkie.test/stream"))
        }
        tap("Check stations")
        waitForText("Offline · uptime 0%")
        row("Gone FM").assert(hasText("Offline · uptime 0%"))
        // The latency varies, so only the text around it is matched.
        row("NRK P3").assert(hasText("Online · ", substring = true))
        row("NRK P3").assert(hasText("uptime 100%", substring = true))
    }

    @Test
    fun historyListsPlayedStationsReplaysOneAndClears() {
        // Playing two stations records both, and the last one played, NRK Jazz, is the selected
        // row.
        tap("NRK P3")
        tap("NRK Jazz")
        tap(BrowserTab.HISTORY.labelEn)
        row("NRK Jazz").assertIsSelected()
        check(stationRows() == 2)
        tap("NRK P3")
        row("NRK P3").assertIsSelected()
        // The now-playing title, outside the list, is the non-selectable node with the same name.
        compose.onNode(hasText("NRK P3") and !isSelectable()).assertExists()

        tap("Clear history")
        // After clearing, the history tab has no station rows.
        check(stationRows() == 0)
    }
}

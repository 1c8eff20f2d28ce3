/*
 * Robolectric screen tests that drive MainActivity through the compose rule and scenario from
 * ScreenTest, then check what the screen shows after clicks. Station rows are found with row and
 * rowButton. A selected row marks the current station. Each test begins with a freshly launched
 * activity.
 */
package no.obvaza.radiojunkie.ui

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import no.obvaza.radiojunkie.MainActivity
import no.obvaza.radiojunkie.model.StationPresets
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainScreenTest : ScreenTest() {
    @Test
    fun startShowsTunerAndSavedStations() {
        val saved = StationPresets.defaultStations
        compose.onNodeWithText("KLAR").assertExists()
        // The first saved station is current: named on the tuner and marked in the list.
        compose.onNode(hasText(saved.first().name) and !isSelectable()).assertExists()
        row(saved.first().name).assertIsSelected()
        saved.drop(1).forEach { row(it.name).assertIsNotSelected() }
    }

    @Test
    fun chosenThemeIsShownAndKeptByANewActivity() {
        // The scroll comes first because the theme option can lie outside the visible part of the
        // screen.
        compose.onNodeWithText(JunkieTheme.NEON.label).performScrollTo().performClick()
        compose.onNodeWithText(JunkieTheme.NEON.label).assertIsSelected()
        // Closing and relaunching the activity shows the chosen theme is restored from state that
        // outlasts a single activity.
        scenario.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText(JunkieTheme.NEON.label).assertIsSelected()
        compose.onNodeWithText(JunkieTheme.WALNUT.label).assertIsNotSelected()
    }

    @Test
    fun languageToggleSwitchesTabLabels() {
        compose.onNodeWithText(BrowserTab.SAVED.labelEn).assertExists()
        // Clicking the control that shows the English short label switches every tab label to
        // Norwegian, so the English Saved label must vanish.
        compose.onNodeWithText(AppLanguage.EN.shortLabel).performClick()
        compose.onNodeWithText(BrowserTab.SAVED.labelNo).assertExists()
        compose.onNodeWithText(BrowserTab.HISTORY.labelNo).assertExists()
        compose.onNodeWithText(BrowserTab.SAVED.labelEn).assertDoesNotExist()
    }

    @Test
    fun oiStationIsSavedFavouredFirstAndDeleted() {
        // Takes a punk preset whose normalizedKey matches no default station, so saving it adds a
        // new row and removing it leaves the defaults untouched.
        val punk = StationPresets.punkStations.first { p -> StationPresets.defaultStations.none { it.normalizedKey == p.normalizedKey } }
        compose.onNodeWithText(BrowserTab.OI.labelEn).performClick()
        compose.onNodeWithContentDescription("Oi! Punk").performClick()
        rowButton("Lagre", punk.name).performScrollTo().performClick()
        // Once the station is saved, the row's button carries the description "Lagret" instead of
        // "Lagre".
        rowButton("Lagret", punk.name).assertExists()

        compose.onNodeWithText(BrowserTab.SAVED.labelEn).performClick()
        rowButton("Favourite", punk.name).performScrollTo().performClick()
        // Favouriting moves the station to the top, so the first Favourite button on screen sits
        // inside its row.
        compose.onAllNodes(hasContentDescription("Favourite"))[0].assert(hasAnyAncestor(hasText(punk.name)))

        rowButton("Fjern", punk.name).performScrollTo().performClick()
        row(punk.name).assertDoesNotExist()
    }

    @Test
    fun oiTabShowsThePopupUntilDismissed() {
        // With auto-advance off, the clock moves only by the explicit steps below. The popup is
        // checked after 500 ms and checked again one frame after dismissal.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText(BrowserTab.OI.labelEn).performClick()
        compose.mainClock.advanceTimeBy(500)
        compose.onNodeWithText("OI!").assertExists()
        compose.onNodeWithContentDescription("Oi! Punk").performClick()
        compose.mainClock.advanceTimeByFrame()
        compose.onNodeWithText("OI!").assertDoesNotExist()
    }

    @Test
    fun nextAndPreviousMoveTheCurrentStationAndWrap() {
        // The expected order is the saved list sorted favourites first. Next from index 0 selects
        // index 1. One Previous returns to 0, and a second wraps to the last index.
        val saved = StationPresets.defaultStations.sortedWith(FavoritesFirst())
        compose.onNodeWithText("Next").performClick()
        row(saved[1].name).assertIsSelected()
        compose.onNodeWithText("Previous").performClick()
        compose.onNodeWithText("Previous").performClick()
        row(saved.last().name).assertIsSelected()
        row(saved.first().name).assertIsNotSelected()
    }
}

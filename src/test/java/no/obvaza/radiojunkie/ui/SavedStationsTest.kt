/*
 * Checks that RadioViewModel instances built on the same Application share saved stations,
 * favourites and removals, so each new instance sees the earlier changes.
 */
package no.obvaza.radiojunkie.ui

import org.robolectric.RuntimeEnvironment
import no.obvaza.radiojunkie.model.RadioStation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SavedStationsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun saveFavouriteAndRemoveArePersisted() {
        val station = RadioStation(name = "Test FM", streamUrl = "https://example.org/Test.mp3")
        val vm = RadioViewModel(app)
        vm.addStation(station)
        // The same station again, with a differently cased and padded URL, must still leave only
        // one entry with this normalizedKey.
        vm.addStation(station.copy(streamUrl = " https://EXAMPLE.org/test.mp3 "))
        vm.toggleFavorite(station)

        val reopened = RadioViewModel(app).uiState.value.savedStations
        assertEquals(1, reopened.count { it.normalizedKey == station.normalizedKey })
        assertEquals(station.normalizedKey, reopened.sortedWith(FavoritesFirst()).first().normalizedKey)
        assertTrue(reopened.sortedWith(FavoritesFirst()).drop(1).none { it.isFavorite })

        // The removal is made through one instance and checked through another. The other saved
        // stations must remain.
        RadioViewModel(app).removeStation(station)
        val afterRemove = RadioViewModel(app)
        assertFalse(afterRemove.isSaved(station))
        assertTrue(afterRemove.uiState.value.savedStations.isNotEmpty())
    }
}

package no.obvaza.radiojunkie.ui

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import java.time.Duration
import no.obvaza.radiojunkie.MainActivity
import no.obvaza.radiojunkie.StartApp
import no.obvaza.radiojunkie.playback.RadioLibraryService
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Starts MainActivity, with its playback service bound, for each screen test, and ends both after it. */
abstract class ScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    protected lateinit var service: ServiceController<RadioLibraryService>
    protected lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun start() {
        // Robolectric gives each test a new Application, but the view model factory keeps the
        // first one in a static field, with the first test's preferences.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        service = StartApp.bindPlaybackService()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // The view model's controller connects to the service on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @After
    fun stop() {
        scenario.close()
        service.destroy()
    }

    /**
     * Lets real and Robolectric time pass together until the condition holds, so the player's
     * thread and the network move on.
     */
    protected fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "condition not met in 20 s" }
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            compose.waitForIdle()
        }
    }

    /** Waits until a node with this text is on screen. */
    protected fun waitForText(text: String, substring: Boolean = false) =
        waitFor { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Clicks the node with this text through its click action, since a touch misses a node that
     * the screen's scroll has moved away and performScrollTo scrolls only the nearest scroll, such
     * as the tab row's.
     */
    protected fun tap(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    /** The list row of the station with this name. */
    protected fun row(name: String) = compose.onNode(hasText(name) and isSelectable())

    /** The button with this label in the row of the station with this name. */
    protected fun rowButton(label: String, name: String) = compose.onNode(hasContentDescription(label) and hasAnyAncestor(hasText(name)))
}

/*
 * Starts the app as a device would, under Robolectric, and drives it from standard input. Android
 * is the app's host and can't run here; this does the device's part and no more. It gives the
 * device an MP3 decoder, binds the playback service for the view model's controller, gives
 * MediaPlayer the Oi shout's media info, creates and resumes MainActivity and runs the main
 * looper. Commands, one a line:
 *   tap <text>      scrolls to and clicks the node with that text or content description
 *   type <text>     types into the focused text field, or else the first one on screen
 *   wait <seconds>  lets that much time pass while background work finishes
 *   shot <file.png> draws the screen to a PNG
 *   auto [name]     does Android Auto's part: a media browser lists the service's root and plays
 *                   the child with that title, or the first, by its media id
 *   quit
 * After each line it prints the texts on screen and any intent the app started.
 * Run: bash src/test/start.sh (with the stand-ins of stubs/ running).
 */
package no.obvaza.radiojunkie

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaCrypto
import android.media.MediaFormat
import android.os.Looper
import android.view.Surface
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.SessionToken
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.Future
import no.obvaza.radiojunkie.playback.RadioLibraryService
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        bindPlaybackService()
        // The Oi shout in res/raw lasts 588 ms.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(588, 0) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        pass(0.1)
        report()
        val input = System.`in`.bufferedReader()
        while (true) {
            val line = input.readLine()?.trim() ?: return
            val command = line.substringBefore(' ')
            val argument = line.substringAfter(' ', "").trim()
            runCatching {
                when (command) {
                    "tap" -> compose.onAllNodes(hasText(argument) or hasContentDescription(argument)).onFirst().run {
                        // A touch misses a node that the screen's scroll has moved away, since
                        // performScrollTo scrolls only the nearest scroll; the click action doesn't.
                        runCatching { performScrollTo() }
                        performSemanticsAction(SemanticsActions.OnClick)
                    }
                    "type" -> {
                        val focused = compose.onAllNodes(hasSetTextAction() and isFocused())
                        val fields = if (focused.fetchSemanticsNodes().isNotEmpty()) focused else compose.onAllNodes(hasSetTextAction())
                        fields.onFirst().performTextInput(argument)
                    }
                    "wait" -> pass(argument.toDouble())
                    "shot" -> {
                        val view = activity.window.decorView
                        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                        view.draw(Canvas(bitmap))
                        File(argument).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                        println("shot: ${File(argument).absolutePath}")
                    }
                    "auto" -> car(argument)
                    "quit" -> return
                    "" -> Unit
                    else -> println("unknown command: $command")
                }
            }.onFailure { println("failed: ${it.message?.lineSequence()?.first()}") }
            pass(0.1)
            report()
        }
    }

    /** Lets real and simulated time pass together, so network work and timers both move on. */
    private fun pass(seconds: Double) {
        val step = 50L
        repeat((seconds * 1000 / step).toInt().coerceAtLeast(1)) {
            Thread.sleep(step)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            compose.mainClock.advanceTimeBy(step)
        }
        compose.waitForIdle()
    }

    /** Android Auto is the host and can't run here; this is its part, through a media3 MediaBrowser. */
    private fun car(title: String) {
        val app = RuntimeEnvironment.getApplication()
        val browser = await(MediaBrowser.Builder(app, SessionToken(app, ComponentName(app, RadioLibraryService::class.java))).buildAsync())
        val root = await(browser.getLibraryRoot(null)).value!!
        println("car: root ${root.mediaId} ${root.mediaMetadata.title}")
        val children = await(browser.getChildren(root.mediaId, 0, Int.MAX_VALUE, null)).value.orEmpty()
        children.forEach { println("car: child ${it.mediaId} ${it.mediaMetadata.title}") }
        val chosen = children.firstOrNull { it.mediaMetadata.title == title } ?: children.first()
        browser.setMediaItem(MediaItem.Builder().setMediaId(chosen.mediaId).build())
        browser.prepare()
        browser.play()
        pass(3.0)
        println("car: ${browser.currentMediaItem?.mediaId} state ${browser.playbackState} playing ${browser.isPlaying} title ${browser.mediaMetadata.title}")
        browser.release()
    }

    private fun <T> await(future: Future<T>): T {
        while (!future.isDone) pass(0.05)
        return future.get()
    }

    private fun report() {
        val texts = compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::texts)
        println("screen: " + texts.joinToString(" | "))
        val app = RuntimeEnvironment.getApplication()
        generateSequence { shadowOf(app).nextStartedActivity }.forEach { println("intent: ${it.action} ${it.dataString}") }
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" } +
            node.children.flatMap(::texts)

    companion object {
        /**
         * Creates RadioLibraryService and binds it for the view model's MediaController, as
         * Android would. Destroying the returned controller ends the service.
         */
        fun bindPlaybackService(): ServiceController<RadioLibraryService> {
            val app = RuntimeEnvironment.getApplication()
            addMp3Decoder()
            val service = Robolectric.buildService(RadioLibraryService::class.java).create()
            val binder = service.get().onBind(Intent(MediaLibraryService.SERVICE_INTERFACE))
            shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, RadioLibraryService::class.java), binder)
            return service
        }

        /**
         * The device's MP3 decoder, which Robolectric's MediaCodec lacks: each MP3 frame becomes
         * its 1152 samples of 16-bit PCM silence in the configured channels, so the player's clock
         * runs as it would on a device.
         */
        private fun addMp3Decoder() {
            val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_MPEG) }
            val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build()
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(MP3_DECODER).setCapabilities(capabilities).build())
            ShadowMediaCodec.addDecoder(MP3_DECODER, ShadowMediaCodec.CodecConfig(8192, 8192, object : ShadowMediaCodec.CodecConfig.Codec {
                var channels = 1

                override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                    channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                }

                override fun process(input: ByteBuffer, output: ByteBuffer) {
                    input.position(input.limit())
                    output.put(ByteArray(1152 * 2 * channels))
                }
            }))
        }

        private const val MP3_DECODER = "device.mp3.decoder"
    }
}

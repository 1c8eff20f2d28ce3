/*
 * Media3 library service that owns the app's ExoPlayer and its MediaLibrarySession; the view
 * model's MediaController and media browsers connect to it.
 */
package no.obvaza.radiojunkie.playback

import android.net.Uri
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.extractor.metadata.icy.IcyInfo
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import no.obvaza.radiojunkie.R
import no.obvaza.radiojunkie.data.StationRepository
import no.obvaza.radiojunkie.model.RadioStation

/**
 * One instance holds a single MediaLibrarySession for its whole life, and every connecting
 * controller or browser is handed that same session.
 */
class RadioLibraryService : MediaLibraryService() {
    /**
     * Null before onCreate has run and again after onDestroy; onGetSession returns whatever is
     * here.
     */
    private var session: MediaLibrarySession? = null

    override fun onCreate() {
        super.onCreate()
        // Only the browse callback uses this repository, reading the saved stations from it afresh
        // on each request.
        val repository = StationRepository(this)
        // These attributes are passed with handleAudioFocus set to true, so ExoPlayer requests and
        // gives up audio focus on its own.
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .build()
        // WAKE_MODE_NETWORK keeps the device awake and the Wi-Fi on while the player plays, so the
        // stream keeps going with the screen off.
        val player = ExoPlayer.Builder(this)
            .setAudioAttributes(audioAttributes, true)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()
        player.addListener(object : Player.Listener {
            // An item's own metadata wins over the stream's in the player's media metadata, so the
            // stream's ICY title becomes the current item's title for controllers to see.
            override fun onMetadata(metadata: Metadata) {
                // Checks every entry, keeps only the IcyInfo ones and takes the first title that
                // is not blank. For example, a blank IcyInfo followed by one titled "Song" gives
                // "Song". With no usable title it returns and leaves the item as it was.
                val title = (0 until metadata.length()).map(metadata::get).filterIsInstance<IcyInfo>()
                    .firstNotNullOfOrNull { it.title?.takeIf(String::isNotBlank) } ?: return
                // With no current item there is nothing to retitle.
                val item = player.currentMediaItem ?: return
                // The replacement keeps the item's id, URI and other metadata and changes only the
                // title, at the index that is playing now.
                player.replaceMediaItem(
                    player.currentMediaItemIndex,
                    item.buildUpon().setMediaMetadata(item.mediaMetadata.buildUpon().setTitle(title).build()).build()
                )
            }
        })
        // The session wraps this player, so connected controllers drive this ExoPlayer. The app's
        // name becomes the browse root's title.
        session = MediaLibrarySession.Builder(this, player, LibraryCallback(repository, getString(R.string.app_name))).build()
    }

    /**
     * Every controller gets the same session, or null once the service has been destroyed.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession? = session

    override fun onDestroy() {
        // The player is taken from the session because no field keeps it. It is released before
        // the session itself.
        session?.run {
            player.release()
            release()
        }
        // Clearing the field makes any later onGetSession call return null.
        session = null
        super.onDestroy()
    }

    /** The browse tree: one root whose children are the saved stations. */
    private class LibraryCallback(private val repository: StationRepository, rootTitle: String) : MediaLibrarySession.Callback {
        /**
         * Built once for each callback: a browsable folder of radio stations that cannot be
         * played. onGetLibraryRoot and onGetItem both return this same instance.
         */
        private val root = MediaItem.Builder()
            .setMediaId(ROOT_ID)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(rootTitle)
                    .setIsBrowsable(true)
                    .setIsPlayable(false)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_RADIO_STATIONS)
                    .build()
            )
            .build()

        /**
         * Answers at once with the root and echoes back the browser's params.
         */
        override fun onGetLibraryRoot(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            params: LibraryParams?
        ): ListenableFuture<LibraryResult<MediaItem>> = Futures.immediateFuture(LibraryResult.ofItem(root, params))

        override fun onGetChildren(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            parentId: String,
            page: Int,
            pageSize: Int,
            params: LibraryParams?
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
            // Only the root has children. Any other parent id, a station's included, gets
            // RESULT_ERROR_BAD_VALUE.
            if (parentId != ROOT_ID) return Futures.immediateFuture(LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE))
            // The saved stations are read on every call. page and pageSize are not applied, so the
            // whole list comes back as one result.
            val items = repository.loadSavedStations().map(::toPlayableMediaItem)
            return Futures.immediateFuture(LibraryResult.ofItemList(items, params))
        }

        override fun onGetItem(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            mediaId: String
        ): ListenableFuture<LibraryResult<MediaItem>> {
            val item = if (mediaId == ROOT_ID) root else repository.findByUrl(mediaId.removePrefix("station:"))?.let(::toPlayableMediaItem)
            // An unknown URL gives a null item, which is answered with RESULT_ERROR_BAD_VALUE.
            return Futures.immediateFuture(item?.let { LibraryResult.ofItem(it, null) } ?: LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE))
        }

        // Items from controllers and browsers may arrive without their URI; the media id
        // ("station:<url>" or "podcast:<url>") carries it.
        override fun onAddMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>
        ): ListenableFuture<MutableList<MediaItem>> = Futures.immediateFuture(
            mediaItems.map { item ->
                if (item.localConfiguration != null) item
                else item.buildUpon().setUri(Uri.parse(item.mediaId.substringAfter(':'))).build()
            }.toMutableList()
        )
    }

    companion object {
        /**
         * onGetChildren and onGetItem both match this id. Station ids start with "station:", so
         * they never equal it.
         */
        private const val ROOT_ID = "root"

        /**
         * Both the browse children and the item lookup build station items here, so both give the
         * same id, URI and metadata.
         */
        fun toPlayableMediaItem(station: RadioStation): MediaItem {
            // A blank favicon URL gives no artwork at all instead of an empty URI.
            val metadata = MediaMetadata.Builder()
                .setTitle(station.name)
                .setSubtitle(station.displaySubtitle)
                .setArtworkUri(station.faviconUrl.takeIf { it.isNotBlank() }?.let(Uri::parse))
                .setIsPlayable(true)
                .setIsBrowsable(false)
                .setMediaType(MediaMetadata.MEDIA_TYPE_RADIO_STATION)
                .build()
            // The id carries the stream URL after "station:". onGetItem removes that prefix, and
            // onAddMediaItems takes everything after the first colon when an item arrives without
            // its URI.
            return MediaItem.Builder()
                .setMediaId("station:${station.streamUrl}")
                .setUri(Uri.parse(station.streamUrl))
                .setMediaMetadata(metadata)
                .build()
        }
    }
}

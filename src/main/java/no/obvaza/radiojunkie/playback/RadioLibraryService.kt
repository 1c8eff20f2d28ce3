/*
 * Media3 library service that owns the app's ExoPlayer and its MediaLibrarySession; the view
 * model's MediaController and media browsers connect to it.
 */
package no.obvaza.radiojunkie.playback

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import no.obvaza.radiojunkie.model.RadioStation

class RadioLibraryService : MediaLibraryService() {
    private var session: MediaLibrarySession? = null

    override fun onCreate() {
        super.onCreate()
        val player = ExoPlayer.Builder(this).build()
        session = MediaLibrarySession.Builder(this, player, object : MediaLibrarySession.Callback {}).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession? = session

    override fun onDestroy() {
        session?.run {
            player.release()
            release()
        }
        session = null
        super.onDestroy()
    }

    companion object {
        fun toPlayableMediaItem(station: RadioStation): MediaItem {
            val metadata = MediaMetadata.Builder()
                .setTitle(station.name)
                .setSubtitle(station.displaySubtitle)
                .setArtworkUri(station.faviconUrl.takeIf { it.isNotBlank() }?.let(Uri::parse))
                .setIsPlayable(true)
                .setIsBrowsable(false)
                .setMediaType(MediaMetadata.MEDIA_TYPE_RADIO_STATION)
                .build()
            return MediaItem.Builder()
                .setMediaId("station:${station.streamUrl}")
                .setUri(Uri.parse(station.streamUrl))
                .setMediaMetadata(metadata)
                .build()
        }
    }
}

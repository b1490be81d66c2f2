package fr.solrivo.smartguide.utils.assets.audio

import android.media.MediaDataSource
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper

import fr.solrivo.smartguide.utils.assets.SMAAssetManager

/**
 * Plays one audio file read through the asset manager (so from the assets or a package folder),
 * once, and releases the player at its end. A file that is not found plays nothing.
 */
class SMAAudioPlayer(private val assetManager: SMAAssetManager,
                     private val audioFilePath: String,
                     private val listener: SMAAudioPlayerListener) {

    private val mediaPlayer = MediaPlayer()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reschedules itself only while playing, so a pause or the end stops the ticks.
     */
    private val progress = object : Runnable {
        override fun run() {
            if (mediaPlayer.isPlaying) {
                listener.onSongProgress(mediaPlayer.currentPosition, mediaPlayer.duration)
                handler.postDelayed(this, 500)
            }
        }
    }

    fun start() {
        // The whole file is read into memory, since an asset may be stored compressed and so
        // has no file descriptor to play from.
        val bytes = this.assetManager.getInputStream(this.audioFilePath)?.use { it.readBytes() } ?: return
        this.mediaPlayer.setDataSource(object : MediaDataSource() {
            override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
                // A return of -1 tells MediaPlayer that the end of the data is reached.
                if (position >= bytes.size) {
                    return -1
                }
                // A read near the end is short. With 1000 bytes, a read of 512 at position 900
                // copies 100.
                val count = minOf(size.toLong(), bytes.size - position).toInt()
                System.arraycopy(bytes, position.toInt(), buffer, offset, count)
                return count
            }

            override fun getSize(): Long = bytes.size.toLong()

            // Nothing to free; the byte array goes with the data source.
            override fun close() {}
        })
        // prepareAsync does not block, so playback starts here once preparation ends.
        this.mediaPlayer.setOnPreparedListener {
            it.start()
            this.handler.post(this.progress)
        }
        this.mediaPlayer.setOnCompletionListener {
            // Ticks stop before release so that no tick reads a released player.
            this.handler.removeCallbacks(this.progress)
            this.listener.onSongFinish(it.duration)
            it.release()
        }
        // Each instance plays once, because setDataSource is accepted only before preparation.
        this.mediaPlayer.prepareAsync()
    }

    // Stops the audio and releases the player, whether it is playing or has finished.
    fun stop() {
        // Removing the ticks first keeps the progress task from reading a released player.
        this.handler.removeCallbacks(this.progress)
        this.mediaPlayer.release()
    }
}

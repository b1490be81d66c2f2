package fr.solrivo.smartguide.utils.assets.audio

interface SMAAudioPlayerListener {
    // Called about twice a second while playing; both values in milliseconds.
    fun onSongProgress(currentPosition: Int, duration: Int)

    /**
     * Called once at the end, in milliseconds, just before the player is released.
     */
    fun onSongFinish(duration: Int)
}

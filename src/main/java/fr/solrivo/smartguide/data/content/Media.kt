package fr.solrivo.smartguide.data.content

import java.io.Serializable

/**
 * A media file of the content. For a tiled map, filename is the tiles' name prefix and the sizes
 * are those of the full image.
 */
class Media : Serializable {
    var idx: Int = 0
    var filename: String = ""
    /**
     * In pixels. A tiled map's zoom 100 level has exactly this size.
     */
    var full_width: Int = 0
    var full_height: Int = 0
}

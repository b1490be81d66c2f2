package fr.solrivo.smartguide.application

import fr.solrivo.smartguide.data.beacon.BeaconRegion
import fr.solrivo.smartguide.data.config.AppDescription
import fr.solrivo.smartguide.utils.assets.SMAAssetManager

/**
 * One running app (the bundled one or a local package): its files and its look. The look is read
 * once, when the session is made, from AppDescription.style (keys are the member names below);
 * a key that is absent keeps its default. Colours are "#RRGGBB" or "#AARRGGBB", fonts are font
 * file names ("" for the default font); BACKGROUND_NAVBAR is a colour or an image file name.
 */
class AppSession(val idx: Int, val assetManager: SMAAssetManager) {

    var beaconRegion: BeaconRegion? = null

    /**
     * The right side of + wins, so each key of the description's style replaces its default, and
     * keys beyond the defaults are kept but read by no member. The description is read here, when
     * the session is built, so a package's files must be loaded before its session is made.
     */
    private val style: Map<String, String> = mapOf(
        "BACKGROUND_NAVBAR" to "#FFFFFF",
        "COLOR_TITLE" to "#000000",
        "FONT_TITLE" to "",
        "COLOR_DROP_DOWN_TITLE" to "#000000",
        "COLOR_BACKGROUND_DROP_DOWN_TITLE" to "#FFFFFF",
        "COLOR_DIVIDER_DROP_DOWN" to "#CCCCCC",
        "COLOR_DROP_DOWN_VALIDATE" to "#000000",
        "COLOR_SPINNER_ON_OFF" to "#000000",
        "TEXT_FONT" to "",
        "COLOR_TINT_ICON" to "#000000",
        "COLOR_TINT_SELECTED" to "#33000000",
        "BACKGROUND_DIALOG_BACKGROUND" to "#FFFFFF",
        "FONT_DIALOG_TEXT" to "",
        "COLOR_DIALOG_TEXT" to "#000000",
        "COLOR_DIALOG_BUTTON_TEXT_SELECTED" to "#888888",
        "COLOR_DIALOG_BUTTON_TEXT" to "#000000"
    ) + (AppDescription.instance?.style ?: emptyMap())

    // Each value is the style entry named like the property.
    val BACKGROUND_NAVBAR: String by this.style
    /**
     * Every member needs its key among the defaults, since reading a delegated key that is absent
     * from the map throws.
     */
    val COLOR_TITLE: String by this.style
    val FONT_TITLE: String by this.style
    val COLOR_DROP_DOWN_TITLE: String by this.style
    val COLOR_BACKGROUND_DROP_DOWN_TITLE: String by this.style
    val COLOR_DIVIDER_DROP_DOWN: String by this.style
    val COLOR_DROP_DOWN_VALIDATE: String by this.style
    val COLOR_SPINNER_ON_OFF: String by this.style
    val TEXT_FONT: String by this.style
    val COLOR_TINT_ICON: String by this.style
    val COLOR_TINT_SELECTED: String by this.style
    val BACKGROUND_DIALOG_BACKGROUND: String by this.style
    val FONT_DIALOG_TEXT: String by this.style
    val COLOR_DIALOG_TEXT: String by this.style
    val COLOR_DIALOG_BUTTON_TEXT_SELECTED: String by this.style
    val COLOR_DIALOG_BUTTON_TEXT: String by this.style
}

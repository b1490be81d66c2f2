package fr.solrivo.smartguide.widgetcontroller.layout.enumeration

// The transition MainActivity.replaceFragment plays when it opens a screen.
enum class FragmentAnimation {
    /**
     * Kotlin's valueOf is case-sensitive, so names must match these exactly.
     */
    NULL,
    SLIDE_RIGHT,
    FADE,
    FLIP
}

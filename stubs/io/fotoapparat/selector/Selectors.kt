// A plain stand-in for the Fotoapparat camera library (io.fotoapparat:fotoapparat), which no registry
// here serves. It replaces the library's flash and lens selectors with plain names.
package io.fotoapparat.selector

fun off(): String = "off"

fun autoFlash(): String = "autoFlash"

fun front(): String = "front"

fun back(): String = "back"

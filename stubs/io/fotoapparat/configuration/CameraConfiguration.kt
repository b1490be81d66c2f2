// A plain stand-in for the Fotoapparat camera library (io.fotoapparat:fotoapparat), which no registry
// here serves. It replaces the library's CameraConfiguration; only the flash mode is used.
package io.fotoapparat.configuration

/**
 * The library's flashMode takes a selector function, not a String.
 */
data class CameraConfiguration(val flashMode: String)

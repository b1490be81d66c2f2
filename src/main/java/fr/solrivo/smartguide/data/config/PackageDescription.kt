package fr.solrivo.smartguide.data.config

/**
 * A content package installed on the device.
 */
class PackageDescription {
    var guid: String? = null
    /**
     * Names the package's folder, "packages/<package_unique_id>" under the files dir.
     */
    var package_unique_id: String? = null
}

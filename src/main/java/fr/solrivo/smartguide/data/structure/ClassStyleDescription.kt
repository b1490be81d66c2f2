package fr.solrivo.smartguide.data.structure

import java.io.Serializable

/**
 * The style values of one screen class, named by its simple or fully qualified name.
 */
class ClassStyleDescription : Serializable {
    var className: String? = null
    private var descriptions: Map<String, Any?> = mutableMapOf()

    /**
     * null for an absent key as well as for a key stored as null.
     */
    fun getDescription(key: String): Any? {
        return this.descriptions[key]
    }
}

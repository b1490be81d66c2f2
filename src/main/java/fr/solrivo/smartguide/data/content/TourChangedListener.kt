/*
 * One callback for code that reacts when the current tour changes.
 */
package fr.solrivo.smartguide.data.content

interface TourChangedListener {
    fun onTourChangedListener()
}

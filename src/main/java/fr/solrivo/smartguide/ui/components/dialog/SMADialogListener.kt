package fr.solrivo.smartguide.ui.components.dialog

import android.app.Dialog

/**
 * Fills a dialog once its layout is set.
 */
interface SMADialogListener {
    /**
     * Called after setContentView, so dialog.findViewById finds the layout's views. It runs before
     * the dialog is shown.
     */
    fun onCreate(dialog: Dialog)
}

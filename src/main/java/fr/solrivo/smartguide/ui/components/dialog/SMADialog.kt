package fr.solrivo.smartguide.ui.components.dialog

import android.app.Activity
import android.app.Dialog
import android.view.ViewGroup
import android.view.Window

/**
 * Builds and shows a title-less dialog over a custom layout.
 */
class SMADialog(activity: Activity?) {

    /**
     * Throws when activity is null.
     */
    private val dialog: Dialog = Dialog(activity!!)

    init {
        // Must be called before setContentView, which is why it runs in init.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    }

    fun cancelableOnTouchOutside(cancelable: Boolean): SMADialog {
        dialog.setCanceledOnTouchOutside(cancelable)
        return this
    }

    // The listener fills the views of the layout right after it is set
    fun setCustomlayout(layoutResId: Int, listener: SMADialogListener): SMADialog {
        // Replaces any layout set before.
        dialog.setContentView(layoutResId)
        // The window takes the screen's width, so the message and the button words are not wrapped
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        listener.onCreate(dialog)
        return this
    }

    fun show(): SMADialog {
        dialog.show()
        return this
    }

    fun cancel() {
        // Also runs the dialog's cancel listener, if one is set.
        dialog.cancel()
    }
}

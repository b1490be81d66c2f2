package fr.solrivo.smartguide.ui.fragment.base

import androidx.fragment.app.Fragment

import fr.solrivo.smartguide.ui.activity.base.BaseActivity
import fr.solrivo.smartguide.utils.assets.SMAAssetManager

/**
 * Base of the app's screens. Subclasses call initDesign and initContentViews themselves, when
 * their view exists.
 */
abstract class BaseFragment : Fragment() {

    // The asset manager of the activity's session, or one over the plain app assets
    protected val assetManager: SMAAssetManager by lazy {
        (activity as? BaseActivity)?.assetManager ?: SMAAssetManager(requireContext())
    }

    protected fun resourceString(resId: Int): String {
        return getString(resId)
    }

    open fun initContentViews() {
    }

    open fun initDesign(classPath: String) {
    }
}
